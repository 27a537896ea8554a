package model;

/**
 * The keywords of a ZapiDoc line, written in lower case in the file. ROOT is the reader's own top
 * node and never stands on a line.
 */
public enum ZephyrKeyword {
	API, ATTRIBUTE, CATEGORY, CLASS, DESC, DISCUSSION, DOMAIN, ELEMENT, ENCRYPTED, ERRDEF, ERRDEFS,
	ERRNO, ERRNUM, FAMILY, INPUT, JAVA, LICENSE, NAMESPACE, OPTIONAL, OUTPUT, OUTPUTNEXT, ROOT,
	STATUS, STREAMING, SYNOPSIS, TEST, TYPE, TYPEDEF, VALIDATE, VALUES, VERSION, VFILER, READONLY,
	RANGE, DOC, SCOPE, NONEMPTY
}
