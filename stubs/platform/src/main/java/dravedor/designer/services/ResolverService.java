/*
 * Stand-in for the designer server's resolver service: the resolver schema is the file
 * <home>/resolver.xml; on failure the reply is "false: <reason>".
 */
package dravedor.designer.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ResolverService {
	private final File home;

	public ResolverService(File home) {
		this.home = home;
	}

	public String getSchemas() {
		try {
			return Files.readString(new File(home, "resolver.xml").toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "false: " + e;
		}
	}
}
