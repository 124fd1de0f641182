/*
 * Builds a CDN-ready copy of ../index.html in ./index.html and concatenates the scripts listed
 * between the MyJsBegin and MyJsEnd marker lines into ./lsoso.js. main reads the page one line at
 * a time. Outside the marker region it prefixes script and stylesheet paths with the CDN base and
 * inlines Angular templates after the ion-nav-view line, through joinTemplates and then
 * addTemplate. Inside the region, writeJs appends each referenced script to the bundle instead.
 * Passing "test" as the first argument switches to the test base URL.
 */
package org.velrodex.modules.lsoso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LsosoThin {
	private static final String JS_PREFIX = "<script src=\"";
	private static final String CSS_PREFIX = "<link href=\"";
	
	public static void main(String[] args) throws Exception{
		String ossUrl = "http://cdn.example/static/main/";
		if(args != null && args.length > 0 && "test".equalsIgnoreCase(args[0])) {
			ossUrl = "http://cdn.example/static/test/";
		}
		
		File indexHtml = new File("../index.html");
		File jsOut = new File("./lsoso.js");
		File indexOut = new File("./index.html");
		
		// rootDir stays null, so every helper resolves files under "../".
		File rootDir = null;
		
		BufferedReader reader = new BufferedReader(new FileReader(indexHtml));
		BufferedWriter jsWriter = new BufferedWriter(new FileWriter(jsOut));
		BufferedWriter indexWriter = new BufferedWriter(new FileWriter(indexOut));
		
		String line = null;
		boolean writeJsBegin = false;
		int count = 0;
		try {
			while((line = reader.readLine()) != null) {
				// scripts between the MyJsBegin and MyJsEnd markers are merged into lsoso.js
				if(writeJsBegin) {
					writeJs(line, jsWriter, rootDir);
					// The count covers every line inside the region that contains "<script",
					// including the end-marker line if it has one.
					if(line.indexOf("<script") >= 0) {
						count++;
					}
				} else {
					String trimLine = line.trim();
					if(trimLine.startsWith(JS_PREFIX)) {
						line = JS_PREFIX + ossUrl + trimLine.substring(JS_PREFIX.length());
					}
					if(trimLine.startsWith(CSS_PREFIX)) {
						line = CSS_PREFIX + ossUrl + trimLine.substring(CSS_PREFIX.length());
					}
					
					indexWriter.write(line + "\n");
					if(trimLine.equals("<ion-nav-view></ion-nav-view>")) {
						joinTemplates(indexWriter, new File("../js/app.js"), rootDir);
					}
				}
				
				// The marker must not sit at position 0; a line such as "<!-- MyJsBegin -->"
				// matches. The bundle tag is written with no newline. The end-marker line arrives
				// while the flag is still set, so it never reaches index.html.
				if(line.indexOf("MyJsBegin") > 0) {
					writeJsBegin = true;
					indexWriter.write(JS_PREFIX + ossUrl + "js/lsoso.js\"></script>");
				}
				if(line.indexOf("MyJsEnd") > 0) {
					writeJsBegin = false;
				}
			}
			
		} finally {
			if(reader != null) {
				reader.close();
			}
			if(jsWriter != null) {
				jsWriter.flush();
				jsWriter.close();
			}
			if(indexWriter != null) {
				indexWriter.flush();
				indexWriter.close();
			}
		}
		
		System.out.println("共合并" + count + "个js文件。");
	}
	
	private static void writeJs(String line, Writer writer, File rootDir) throws IOException {
		if(line.indexOf("<script") < 0) {
			return;
		}
		
		// The path runs from src=" to the next quote, so `<script
		// src="js/a.js" charset="utf-8"></script>` gives "js/a.js".
		int srcStart = line.indexOf("src=\"") + 5;
		String jsName = line.substring(srcStart, line.indexOf("\"", srcStart));
		File js = null;
		if(rootDir != null && rootDir.exists()) {
			js = new File(rootDir.getAbsolutePath() + File.separator + jsName);
		} else {
			js = new File("../" + jsName);
		}
		
		BufferedReader reader = new BufferedReader(new FileReader(js));
		String jsLine = null;
		
		try {
			// Each file is preceded by a "//path" line in the bundle.
			writer.write("//" + jsName + "\n");
			while((jsLine = reader.readLine()) != null) {
				writer.write(jsLine + "\n");
			}
			writer.flush();
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
	}
	
	private static void joinTemplates(BufferedWriter indexWriter, File appJs, File rootDir) throws Exception {
		if(!appJs.exists()) {
			return;
		}
		
		BufferedReader reader = new BufferedReader(new FileReader(appJs));
		
		String line = null;
		try {
			while((line = reader.readLine()) != null) {
				// A line such as `templateUrl: 'modules/home/home.html',` gives the id
				// "modules/home/home.html", from "modules/" to the last ".html".
				if(line.indexOf("templateUrl") >= 0 && line.indexOf("modules/") > 0 && line.indexOf(".html") > 0) {
					String id = line.substring(line.indexOf("modules/"), line.lastIndexOf(".html") + 5);
					File templateFile = null;
					if(rootDir != null && rootDir.exists()) {
						templateFile = new File(rootDir.getAbsolutePath() + File.separator + id);
					} else {
						templateFile = new File("../" + id);
					}
					
					addTemplate(indexWriter, templateFile, id);
				}
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * A missing template is skipped silently. Otherwise it is wrapped in a hidden ng-template
	 * script whose id equals the templateUrl path.
	 */
	private static void addTemplate(BufferedWriter indexWriter, File templateFile, String id) throws Exception {
		if(!templateFile.exists()) {
			return;
		}
		
		BufferedReader tplReader = new BufferedReader(new FileReader(templateFile));
		
		try {
			indexWriter.write("<div style='display:none;'>");
			indexWriter.write("<script id=\"" + id + "\"  type=\"text/ng-template\">\n");
			String line = null;
			while((line = tplReader.readLine()) != null) {
				indexWriter.write(line + "\n");
			}
			indexWriter.write("</script></div>\n\n");
		} finally {
			tplReader.close();
		}
	}
	
}
