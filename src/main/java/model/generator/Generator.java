package model.generator;

import java.util.List;

/**
 * Writes one api call in one language. ZephyrCodeGen calls beginOutput, beginAPI, then the
 * parameters, then endAPI, endOutput and generateText. Each handle a method returns is the parent
 * that later calls pass for what stands under it.
 */
public interface Generator {

	Object beginOutput();

	void endOutput(Object parent);

	Object beginAPI(Object parent, String apiName, String comment, boolean withComment);

	void endAPI(Object parent);

	void addComment(Object parent, String text);

	Object addSimpleParameter(Object parent, String name, String value);

	Object addTypeParameter(Object parent, String name);

	String generateText(Object parent);

	/**
	 * Writes all of an api's parameters at once; called instead of the one-by-one calls when
	 * isSingleLineMode answers true for them.
	 */
	void addParameters(List<Param> params);

	boolean isSingleLineMode(List<Param> params);
}
