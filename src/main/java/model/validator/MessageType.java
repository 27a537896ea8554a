package model.validator;

/**
 * How grave a rule message is.
 */
public enum MessageType {
	ERROR, WARNING
}
