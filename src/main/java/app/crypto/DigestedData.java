package app.crypto;

/** PKCS#7 content kept raw (a content type this library does not read). */
public class DigestedData extends BaseStage {
}
