package model.generator;

/**
 * One input of an api as generation hands it to a generator: its name, its type as the ZapiDoc
 * writes it, and the value written for it.
 */
public class Param {

	public final String name;
	public final String type;
	public final String value;

	public Param(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
