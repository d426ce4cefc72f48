package app.crypto;

/** TBSCertificate part of a certificate record, kept raw. */
public class HeaderRecord extends BaseStage {
	public HeaderRecord() {
		tag = 48;
	}
}
