package app.crypto;

import java.io.File;
import java.io.FileNotFoundException;

/** Provider named by its configuration file; the file must exist. */
public class FileProvider extends DefaultProvider {
	public String name;

	public FileProvider(String name) throws Exception {
		if (!new File(name).isFile()) throw new FileNotFoundException(name);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
