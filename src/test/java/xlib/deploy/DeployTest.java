/*
 * Tests for Deploy. Each template test writes a config XML and a template tree into a temporary
 * folder, runs Deploy's main class in a child JVM there, and compares the generated files. The
 * file tests call Deploy's static readFile and writeFile directly.
 */
package xlib.deploy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** runs the command in a JVM of its own, in dir, and returns what it printed */
	private static String deploy(File dir, String... args) throws Exception {
		// Four fixed slots (java binary, -cp, class path, main class); the caller's args follow
		// from index 4.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Deploy.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		File log = new File(dir, "deploy.log");
		// The child runs in dir, so relative default names resolve inside the temp folder; its
		// stdout and stderr both go to deploy.log.
		Process p = new ProcessBuilder(command).directory(dir)
				.redirectErrorStream(true).redirectOutput(log).start();
		// Even a failed deploy must exit 0, as missingConfig relies on.
		assertEquals(0, p.waitFor());
		return read(log);
	}

	@Test
	public void defaults() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "deploy_config.xml"),
				"<root a=\"1\"><app name=\"first\"><sub x=\"y\"/></app><app name=\"second\"/></root>");
		// Expected "1 first y ${none}": app.name takes the first of two app elements, sub.x finds
		// a nested element by its tag, and an unknown key stays literal.
		write(new File(dir, "initTemplate/conf/sub/f.txt"), "${root.a} ${app.name} ${sub.x} ${none}");
		write(new File(dir, "initTemplate/empty.txt"), "");
		// These bytes are not valid UTF-8, so the copy must be byte-for-byte.
		byte[] binary = {(byte) 0xff, (byte) 0xfe, 0, (byte) 0x89, 'P', 'N', 'G'};
		Files.write(new File(dir, "initTemplate/logo.png").toPath(), binary);
		deploy(dir);
		assertEquals("1 first y ${none}", read(new File(dir, "init/conf/sub/f.txt")));
		assertEquals("", read(new File(dir, "init/empty.txt")));
		assertArrayEquals(binary, Files.readAllBytes(new File(dir, "init/logo.png").toPath()));
	}

	@Test
	public void options() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "c.xml"), "<app name=\"config\"/>");
		write(new File(dir, "tpl (prod)/conf/t.txt"), "${new} ${app.name}${empty}");
		// The expected "a?b=c==" shows that only the first '=' splits key from value;
		// app.name=over overrides the config, and empty= substitutes nothing.
		deploy(dir, "-f", "c.xml", "-t", "tpl (prod)", "-d", "out", "-p", "new=a?b=c==,app.name=over,empty=");
		assertEquals("a?b=c== over", read(new File(dir, "out/conf/t.txt")));
	}

	@Test
	public void isValue() throws Exception {
		File dir = tmp.getRoot();
		String port = "<port isValue=\"true\" n=\"1\"><c p=\"2\"/></port>";
		write(new File(dir, "deploy_config.xml"), "<root>" + port + "</root>");
		write(new File(dir, "initTemplate/t.txt"), "${port.info}|${port.n}|${c.p}");
		deploy(dir);
		// An isValue element yields its whole XML through port.info, and its attributes and
		// children stay unresolved.
		assertEquals(port + "|${port.n}|${c.p}", read(new File(dir, "init/t.txt")));
	}

	@Test
	public void missingConfig() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "initTemplate/t.txt"), "x");
		assertTrue(deploy(dir).contains("DocumentException"));
		// A failed config read leaves no output directory behind.
		assertFalse(new File(dir, "init").exists());
	}

	@Test
	public void readAndWriteFile() throws Exception {
		File f = new File(tmp.getRoot(), "a/b/f.txt");
		Deploy.writeFile(f, "0123456789".getBytes());
		// readFile takes offset then length; offset 7 with length 100 is clipped to the three
		// bytes left.
		assertEquals("234", new String(Deploy.readFile(f, 2, 3)));
		assertEquals("789", new String(Deploy.readFile(f, 7, 100)));
		assertNull(Deploy.readFile(new File(tmp.getRoot(), "missing")));
		// Zero length, or offset 10 at the end of a 10-byte file, gives null.
		assertNull(Deploy.readFile(f, 0, 0));
		assertNull(Deploy.readFile(f, 10, 1));
		Deploy.writeFile(f, "ab".getBytes(), true);
		assertEquals("0123456789ab", read(f));
		Deploy.writeFile(f, "xy".getBytes());
		assertEquals("xy", read(f));
		// Writing at position 0 without append overwrites in place and keeps the rest: "xy"
		// becomes "Zy".
		Deploy.writeFile(f, 0, "Z".getBytes(), 0, 1, false);
		assertEquals("Zy", read(f));
	}

	@Test
	public void readAndWriteFileErrors() throws Exception {
		final File f = new File(tmp.getRoot(), "f.txt");
		assertThrows(IllegalArgumentException.class, () -> Deploy.readFile(f, -1, 1));
		// Offset 1 plus length 2 exceeds the 2-byte array.
		assertThrows(IllegalArgumentException.class, () -> Deploy.writeFile(f, 0, new byte[2], 1, 2, true));
		assertThrows(IOException.class, () -> Deploy.writeFile(tmp.getRoot(), new byte[1]));
	}
}
