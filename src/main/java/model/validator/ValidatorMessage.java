/*
 * Holds one finding of a check: the tree node it concerns, its grade and its text; getTypeName
 * gives the grade as the enum constant's name.
 */
package model.validator;

import model.ZephyrDesc;

/**
 * A fault found on the line of a node.
 */
public class ValidatorMessage {

	private final ZephyrDesc node;
	private final MessageType type;
	private final String msg;

	public ValidatorMessage(ZephyrDesc node, MessageType type, String msg) {
		this.node = node;
		this.type = type;
		this.msg = msg;
	}

	public ZephyrDesc getNode() {
		return node;
	}

	public MessageType getType() {
		return type;
	}

	public String getTypeName() {
		return type.name();
	}

	public String getMsg() {
		return msg;
	}
}
