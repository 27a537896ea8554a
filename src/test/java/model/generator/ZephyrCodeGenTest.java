/*
 * Parses one API, set, whose inputs are plain, optional, typedef, array and unknown-typed, and
 * checks the Python code ZephyrCodeGen writes under the comment and optional switches, what
 * CoreValidator reports on the same description, and how replies are parsed.
 */
package model.generator;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import model.ZephyrDesc;
import model.ZephyrDocReader;
import model.ZephyrKeyword;
import model.validator.CoreValidator;

import org.junit.Test;

public class ZephyrCodeGenTest {

	private static final String DOC = "category c\n  api set\n    desc Sets.\n    input name\n      type string\n"
			+ "      desc The name.\n    input count\n      type integer\n      optional\n    input item\n"
			+ "      type item\n    input items\n      type item[]\n    input odd\n      type unknown\n"
			+ "category Typedefs\n  typedef item\n    element flag\n      type boolean\n";

	private static ZephyrDesc root() throws Exception {
		ZephyrDocReader reader = new ZephyrDocReader(new ByteArrayInputStream(DOC.getBytes("UTF-8")));
		reader.parseInput();
		return reader.getRoot();
	}

	private static String generate(boolean comments, boolean optionals) throws Exception {
		ZephyrDesc root = root();
		return ZephyrCodeGen.generateCode(new PythonGenerator(), root, root.findAll(ZephyrKeyword.API).get(0), comments, optionals);
	}

	@Test
	public void inputsFollowTheCommentAndOptionalSettings() throws Exception {
		String code = generate(false, false);
		assertTrue(code, code.contains("api = NaElement('set')\napi.child_add_string('name', '<name>')\n"));
		// With both switches off no comment line appears and the optional count input is left out.
		assertFalse(code, code.contains("#") || code.contains("count"));
		code = generate(true, true);
		assertTrue(code, code.contains("# Sets.\napi = NaElement('set')\n\n# The name.\napi.child_add_string('name', '<name>')\n"));
		// An optional integer input is filled with 1024 instead of a placeholder.
		assertTrue(code, code.contains("api.child_add_string('count', '1024')"));
	}

	@Test
	public void typedefInputsNestAndUnknownTypesAreWrittenAsStrings() throws Exception {
		String code = generate(false, false);
		assertTrue(code, code.contains("xi = NaElement('item')\napi.child_add(xi)\nxi.child_add_string('flag', 'true')\n"));
		// Element variable numbers keep counting across inputs: item took xi, so items gets xi1
		// and its item child xi2; a boolean element gets true.
		assertTrue(code, code.contains("xi1 = NaElement('items')\napi.child_add(xi1)\n\nxi2 = NaElement('item')\nxi1.child_add(xi2)\n"
				+ "xi2.child_add_string('flag', 'true')\n"));
		// The unknown type odd gets the same angle-bracket placeholder as a string input.
		assertTrue(code, code.contains("api.child_add_string('odd', '<odd>')"));
	}

	@Test
	public void validatorAcceptsArraysAndTypedefsButNotUnknownOrRepeatedNames() throws Exception {
		ZephyrDesc root = root();
		// Only the unknown type is reported; the array type item[] and the typedef item pass.
		assertEquals(1, new CoreValidator().check(root).size());
		assertEquals("unknown type unknown", new CoreValidator().check(root).get(0).getMsg());
		ZephyrDocReader reader = new ZephyrDocReader(new ByteArrayInputStream(
				(DOC.replace("type unknown", "type item[]") + "  typedef item\n  typedef c\n").getBytes("UTF-8")));
		reader.parseInput();
		// Of the two typedefs added, only the repeated item is reported; c, named like a category,
		// passes.
		assertEquals("duplicate typedef item", new CoreValidator().check(reader.getRoot()).get(0).getMsg());
		assertEquals(1, new CoreValidator().check(reader.getRoot()).size());
	}

	@Test
	public void repliesParseWithoutTheirDtdAndWithoutNamespaces() throws Exception {
		// The DOCTYPE names a file that does not exist, so parsing must not fetch it, and
		// //results without a prefix must still find the element under the default namespace.
		String reply = "<?xml version='1.0'?><!DOCTYPE netapp SYSTEM 'file:/nonexistent/netapp.dtd'>"
				+ "<netapp xmlns='http://www.netapp.com/filer/admin'><results status='passed'/></netapp>";
		assertEquals("passed", ZephyrCodeGen.parseNonvalidating(reply).selectSingleNode("//results").valueOf("@status"));
	}
}
