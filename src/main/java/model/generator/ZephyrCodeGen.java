package model.generator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import model.ZephyrDesc;
import model.ZephyrKeyword;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Drives a Generator over an api node of a ZapiDoc tree, and parses the hosts' XML.
 */
public class ZephyrCodeGen {

	/**
	 * The code for one call of the api: its inputs (optional ones only with addOptionals), a
	 * typedef input as an element of the input's name holding one of the typedef's name with the
	 * typedef's elements under it.
	 */
	public static String generateCode(Generator generator, ZephyrDesc docRoot, ZephyrDesc apiNode,
			boolean addComments, boolean addOptionals) {
		Object output = generator.beginOutput();
		String comment = descOf(apiNode);
		Object api = generator.beginAPI(output, apiNode.getValue(), comment, addComments && comment != null);

		List<ZephyrDesc> inputs = included(apiNode.getChildren(), ZephyrKeyword.INPUT, addOptionals);
		List<Param> params = new ArrayList<Param>();
		for (ZephyrDesc input : inputs) {
			String type = typeOf(input);
			ParameterType simple = ParameterType.forName(type);
			params.add(new Param(input.getValue(), type, simple == null ? null : simple.getSampleValue()));
		}
		if (generator.isSingleLineMode(params))
			generator.addParameters(params);
		else
			for (ZephyrDesc input : inputs)
				addParameter(generator, docRoot, api, input, addComments, addOptionals);

		generator.endAPI(api);
		generator.endOutput(output);
		return generator.generateText(output);
	}

	private static void addParameter(Generator generator, ZephyrDesc docRoot, Object parent, ZephyrDesc input,
			boolean addComments, boolean addOptionals) {
		String comment = descOf(input);
		if (addComments && comment != null)
			generator.addComment(parent, comment);
		String typeName = typeOf(input);
		ZephyrDesc typedef = null;
		for (ZephyrDesc candidate : docRoot.findAll(ZephyrKeyword.TYPEDEF))
			if (candidate.getValue().equals(typeName))
				typedef = candidate;
		if (typedef == null) {
			ParameterType type = ParameterType.forName(typeName);
			generator.addSimpleParameter(parent, input.getValue(), type == null ? "" : type.getSampleValue());
			return;
		}
		Object element = generator.addTypeParameter(parent, input.getValue());
		Object typed = generator.addTypeParameter(element, typeName);
		for (ZephyrDesc child : included(typedef.getChildren(), ZephyrKeyword.ELEMENT, addOptionals))
			addParameter(generator, docRoot, typed, child, addComments, addOptionals);
	}

	private static List<ZephyrDesc> included(List<ZephyrDesc> nodes, ZephyrKeyword keyword, boolean addOptionals) {
		List<ZephyrDesc> included = new ArrayList<ZephyrDesc>();
		for (ZephyrDesc node : nodes)
			if (node.getKeyword() == keyword && (addOptionals || node.getChild(ZephyrKeyword.OPTIONAL) == null))
				included.add(node);
		return included;
	}

	private static String descOf(ZephyrDesc node) {
		ZephyrDesc desc = node.getChild(ZephyrKeyword.DESC);
		return desc == null ? null : desc.getValue();
	}

	/**
	 * The type's name without an array's "[]"; "string" where no type is given.
	 */
	private static String typeOf(ZephyrDesc node) {
		ZephyrDesc type = node.getChild(ZephyrKeyword.TYPE);
		return type == null ? "string" : type.getValue().replaceAll("\\[\\]$", "");
	}

	/**
	 * Parses XML without validating it and without loading external DTDs or entities. Namespaces
	 * are not resolved, so XPaths such as "//results" find the elements of a reply in the hosts'
	 * default namespace.
	 */
	public static Document parseNonvalidating(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setValidation(false);
		try {
			reader.setFeature("http://xml.org/sax/features/namespaces", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}
}
