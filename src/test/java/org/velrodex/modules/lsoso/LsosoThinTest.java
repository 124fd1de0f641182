/*
 * Runs LsosoThin in a separate JVM to check what it writes into www/build. setUp builds a
 * temporary www tree: index.html with a MyJsBegin/MyJsEnd block around two scripts, plus those
 * script files. Each test starts the tool through run, optionally with an argument, then reads the
 * generated build files. Passing tests depend on the main classes already being compiled under
 * target/classes.
 */
package org.velrodex.modules.lsoso;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LsosoThinTest {
	private static final String MAIN = "http://cdn.example/static/main/";
	private static final String TEST = "http://cdn.example/static/test/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File www;

	@Before
	public void setUp() throws Exception {
		www = tmp.newFolder("www");
		// The build folder has to exist because run uses it as the child process's working
		// directory, and starting the process fails without it.
		new File(www, "build").mkdir();
		// The marked block mixes scripts with a plain comment line and a script that has a charset
		// attribute.
		write("index.html", "<html>\n<head>\n<link href=\"css/app.css\" rel=\"stylesheet\">\n"
				+ "<script src=\"lib/ionic.js\"></script>\n<!-- MyJsBegin -->\n<script src=\"js/a.js\"></script>\n"
				+ "<!-- not a script -->\n<script src=\"js/b.js\" charset=\"utf-8\"></script>\n<!-- MyJsEnd -->\n</head>\n"
				+ "<body>\n<ion-nav-view></ion-nav-view>\n</body>\n</html>\n");
		write("js/a.js", "var a = 1;\n");
		write("js/b.js", "var b = 2;\n");
	}

	@Test
	public void prefixesScriptAndLinkLinesWithMainCdn() throws Exception {
		run();
		assertEquals(expectedIndex(MAIN), read("build/index.html"));
	}

	@Test
	public void testArgumentSelectsTestCdn() throws Exception {
		run("test");
		assertEquals(expectedIndex(TEST), read("build/index.html"));
	}

	@Test
	public void mergesMarkedScriptsIntoLsosoJs() throws Exception {
		// The output is trimmed to drop the line ending. The count of 2 covers a.js and b.js, not
		// the comment line.
		assertEquals("共合并2个js文件。", run().trim());
		// Each merged file is preceded by a line holding // and its src path.
		assertEquals("//js/a.js\nvar a = 1;\n//js/b.js\nvar b = 2;\n", read("build/lsoso.js"));
	}

	@Test
	public void inlinesExistingTemplatesNamedInAppJs() throws Exception {
		// Only home.html is written, so the assertion expects just that template inside the hidden
		// div before </body>.
		write("js/app.js", "templateUrl: 'modules/home/home.html',\ntemplateUrl: 'modules/gone/gone.html',\n");
		write("modules/home/home.html", "<ion-view>Home</ion-view>\n");
		run();
		assertTrue(read("build/index.html").contains("<ion-nav-view></ion-nav-view>\n<div style='display:none;'>"
				+ "<script id=\"modules/home/home.html\"  type=\"text/ng-template\">\n<ion-view>Home</ion-view>\n"
				+ "</script></div>\n\n</body>\n"));
	}

	// The block's lines are gone; the lsoso.js tag after MyJsBegin has no newline.
	private static String expectedIndex(String cdn) {
		return "<html>\n<head>\n<link href=\"" + cdn + "css/app.css\" rel=\"stylesheet\">\n"
				+ "<script src=\"" + cdn + "lib/ionic.js\"></script>\n<!-- MyJsBegin -->\n"
				+ "<script src=\"" + cdn + "js/lsoso.js\"></script></head>\n"
				+ "<body>\n<ion-nav-view></ion-nav-view>\n</body>\n</html>\n";
	}

	private String run(String... args) throws Exception {
		// Uses the test's own Java runtime and resolves target/classes against the test's working
		// directory.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-cp", new File("target/classes").getAbsolutePath(), LsosoThin.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(new File(www, "build")).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		// The output is read to the end before waitFor, so a full pipe cannot stall the child. It
		// also serves as the failure message on a nonzero exit.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private void write(String name, String text) throws Exception {
		File file = new File(www, name);
		// Creates nested folders such as js or modules/home first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(www, name).toPath()), UTF_8);
	}
}
