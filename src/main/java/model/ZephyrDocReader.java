package model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

import model.validator.MessageType;
import model.validator.ValidatorMessage;

/**
 * Reads a ZapiDoc: one node per line, a keyword and the rest of the line as its value, nested by
 * indentation under the nearest line above that is indented less. Blank lines and lines starting
 * with "#" are skipped; a line whose first word is no keyword is reported and left out.
 */
public class ZephyrDocReader {

	private final InputStream input;
	private String filename;
	private String ontapiVersion;
	private ZephyrDesc root;
	private final List<ValidatorMessage> messages = new ArrayList<ValidatorMessage>();

	public ZephyrDocReader(InputStream input) {
		this.input = input;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setOntapiVersion(String ontapiVersion) {
		this.ontapiVersion = ontapiVersion;
	}

	public void parseInput() throws IOException {
		reset();
		root = new ZephyrDesc(ZephyrKeyword.ROOT, filename, 0);
		// The lines that may still take children, the last line read on top, with their indentation.
		Deque<ZephyrDesc> open = new ArrayDeque<ZephyrDesc>();
		Deque<Integer> indents = new ArrayDeque<Integer>();
		open.push(root);
		indents.push(-1);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		try {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				String text = line.trim();
				if (text.isEmpty() || text.startsWith("#"))
					continue;
				String[] words = text.split("\\s+", 2);
				ZephyrKeyword keyword = keyword(words[0]);
				if (keyword == null) {
					messages.add(new ValidatorMessage(new ZephyrDesc(ZephyrKeyword.ROOT, text, lineNumber),
							MessageType.ERROR, "unknown keyword " + words[0]));
					continue;
				}
				int indent = line.indexOf(text.charAt(0));
				while (indents.peek() >= indent) {
					open.pop();
					indents.pop();
				}
				ZephyrDesc node = new ZephyrDesc(keyword, words.length > 1 ? words[1] : "", lineNumber);
				open.peek().getChildren().add(node);
				open.push(node);
				indents.push(indent);
			}
		} finally {
			reader.close();
		}
	}

	private static ZephyrKeyword keyword(String word) {
		for (ZephyrKeyword keyword : ZephyrKeyword.values())
			if (keyword != ZephyrKeyword.ROOT && keyword.name().toLowerCase().equals(word))
				return keyword;
		return null;
	}

	public ZephyrDesc getRoot() {
		return root;
	}

	public void reset() {
		root = null;
		messages.clear();
	}

	/**
	 * What the reader itself found wrong, such as a line that starts with no keyword.
	 */
	public List<ValidatorMessage> getMessages() {
		return messages;
	}

	/**
	 * A new root with only the api and typedef nodes whose name the expression finds, with all
	 * that stands below them, under copies of their categories; empty categories are left out.
	 * A reader that holds no doc gives null, as getRoot does.
	 */
	public ZephyrDesc filter(String regex) {
		return root == null ? null : filter(root, Pattern.compile(regex));
	}

	private static ZephyrDesc filter(ZephyrDesc node, Pattern pattern) {
		ZephyrDesc copy = new ZephyrDesc(node.getKeyword(), node.getValue(), node.getLineNumber());
		for (ZephyrDesc child : node.getChildren()) {
			if (child.getKeyword() == ZephyrKeyword.API || child.getKeyword() == ZephyrKeyword.TYPEDEF) {
				if (pattern.matcher(child.getValue()).find())
					copy.getChildren().add(child);
			} else if (child.getKeyword() == ZephyrKeyword.CATEGORY) {
				ZephyrDesc category = filter(child, pattern);
				if (!category.getChildren().isEmpty())
					copy.getChildren().add(category);
			}
		}
		return copy;
	}
}
