package model;

/**
 * Called by ZephyrDesc.visit for a node and each node below it.
 */
public interface Visitor {
	void visit(ZephyrDesc desc, int indentLevel);
}
