/*
 * Parses small in-memory descriptions with ZephyrDocReader and checks the tree parseInput builds:
 * nesting by indentation, line numbers, reported unknown keywords, and filtering by a name
 * pattern.
 */
package model;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;

public class ZephyrDocReaderTest {

	private static ZephyrDocReader read(String text) throws Exception {
		ZephyrDocReader reader = new ZephyrDocReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
		reader.parseInput();
		return reader;
	}

	private static final String DOC = "# volumes\ncategory volume\n    api volume-list-info\n        desc Lists.\n\n"
			+ "        input volume\n            type string\n            optional\n    api volume-create\n"
			+ "category Typedefs\n\ttypedef volume-info\n\t\telement name\n";

	@Test
	public void nestsByIndentationWithLineNumbersAndSkipsCommentsAndBlankLines() throws Exception {
		ZephyrDesc root = read(DOC).getRoot();
		assertEquals(2, root.getChildren().size());
		ZephyrDesc volume = root.getChildren().get(0);
		assertEquals(2, volume.getChildren().size());
		ZephyrDesc list = volume.getChildren().get(0);
		assertEquals(3, list.getLineNumber());
		ZephyrDesc input = list.getChild(ZephyrKeyword.INPUT);
		assertEquals(6, input.getLineNumber());
		assertEquals("string", input.getChild(ZephyrKeyword.TYPE).getValue());
		// A keyword with nothing after it, like optional, gets an empty value.
		assertEquals("", input.getChild(ZephyrKeyword.OPTIONAL).getValue());
		assertEquals("volume-create", volume.getChildren().get(1).getValue());
		assertEquals(12, root.getChildren().get(1).getChildren().get(0).getChildren().get(0).getLineNumber());
	}

	@Test
	public void aLineWithoutKeywordIsReportedAndLeftOut() throws Exception {
		// apii and root are both reported and dropped, leaving only api y under the category.
		ZephyrDocReader reader = read("category c\n  apii x\n  root r\n  api y\n");
		assertEquals(1, reader.getRoot().getChildren().get(0).getChildren().size());
		assertEquals(2, reader.getMessages().size());
		assertEquals(2, reader.getMessages().get(0).getNode().getLineNumber());
		assertEquals("unknown keyword root", reader.getMessages().get(1).getMsg());
	}

	@Test
	public void filterKeepsMatchingApisAndTypedefsUnderTheirCategoriesOnly() throws Exception {
		ZephyrDocReader reader = read(DOC + "category empty\n    api other\n");
		// Matches volume-list-info and typedef volume-info but not volume-create; category empty
		// has no match and is dropped, the kept nodes are the originals, and the source tree keeps
		// all three categories.
		ZephyrDesc filtered = reader.filter("^volume-(list|info)");
		assertEquals(2, filtered.getChildren().size());
		ZephyrDesc volume = filtered.getChildren().get(0);
		assertEquals(1, volume.getChildren().size());
		assertSame(reader.getRoot().getChildren().get(0).getChildren().get(0), volume.getChildren().get(0));
		assertEquals("volume-info", filtered.getChildren().get(1).getChildren().get(0).getValue());
		assertEquals(3, reader.getRoot().getChildren().size());
		assertEquals(0, reader.filter("nothing").getChildren().size());
		try {
			// An invalid pattern throws rather than giving an empty tree.
			reader.filter("(");
			fail();
		} catch (PatternSyntaxException e) {
			// View.filterTree keeps the last filter
		}
	}
}
