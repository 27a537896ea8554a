/*
 * Builds one Python script as text in a shared buffer. beginOutput writes the imports and server
 * setup and hands back "s", beginAPI hands back "api", and each parameter call appends lines under
 * the variable name it gets as parent. endAPI appends the invoke and the printing of the reply,
 * and generateText returns the whole buffer. addTypeParameter returns new variable names that
 * later calls pass back as parents, so nesting in the script follows the order of calls.
 */
package model.generator;

import java.util.HashMap;
import java.util.List;

/**
 * Builds a Python script for the Python binding of the client library, as PerlGenerator does in
 * Perl. It knows no connection, so the host, the user and the version are placeholders.
 */
public class PythonGenerator implements Generator {
    /**
     * Holds the whole script; every method appends to it and nothing here clears it.
     */
    StringBuffer code = new StringBuffer(1000);
    /**
     * Count of element variables made so far; the first is xi, the second xi1.
     */
    int numVars = 0;
    /**
     * Maps each variable name to the element name it holds, read to reuse the variable made last.
     */
    private HashMap<String, String> elementMap = new HashMap<String, String>();

    public String generateText(Object parent) {
        return code.toString();
    }

    public void addComment(Object parent, String text) {
        code.append("\n# " + text + "\n");
    }

    public Object addSimpleParameter(Object parent, String name, String value) {
        // An empty value, as for a string input, is written as the name in angle brackets: volume
        // gives '<volume>'.
        if (value.isEmpty()) value = "<" + name + ">";
        code.append(parent + ".child_add_string('" + name + "', '" + value + "')\n");
        return parent;
    }

    /**
     * Names variables xi, xi1, xi2, ...; a child of the same name as the variable made last
     * reuses it, as in PerlGenerator.
     */
    public Object addTypeParameter(Object parent, String name) {
        // With numVars 3 the last variable made is xi2; with 1 it is xi, since the first variable
        // has no number.
        String prevVar = numVars == 0 ? null : numVars == 1 ? "xi" : "xi" + (numVars - 1);
        if (prevVar != null && name.equals(elementMap.get(prevVar)))
            return prevVar;
        // Uses the count before it is raised: 0 gives xi, 2 gives xi2.
        String varName = numVars == 0 ? "xi" : "xi" + numVars;
        numVars++;
        code.append("\n" + varName + " = NaElement('" + name + "')\n");
        // The parent is written by its name, so the handle passed in must be a variable of the
        // script, such as api or an earlier xi.
        code.append(parent + ".child_add(" + varName + ")\n");
        elementMap.put(varName, name);
        return varName;
    }

    public Object beginOutput() {
        code.append("import sys\n");
        code.append("sys.path.append('<path_to_nmsdk_root>/lib/python/NetApp')\n");
        code.append("from NaServer import *\n");
        code.append("from NaElement import *\n\n");
        code.append("s = NaServer('<server name or IP address>', '<major version>', '<minor version>')\n");
        code.append("s.set_style('LOGIN')\n");
        code.append("s.set_admin_user('<user name>', '<password>')\n");
        code.append("s.set_transport_type('HTTP')\n");
        code.append("s.set_server_type('FILER')\n");
        code.append("s.set_port(80)\n\n");
        return "s";
    }

    public void endOutput(Object parent) {
    }

    public Object beginAPI(Object parent, String apiName, String comment, boolean withComment) {
        if (withComment) code.append("# " + comment + "\n");
        code.append("api = NaElement('" + apiName + "')\n");
        return "api";
    }

    public void endAPI(Object parent) {
        code.append("\n\n");
        code.append("print('Calling:')\n");
        code.append("print(api.sprintf())\n");
        code.append("r = s.invoke_elem(api)\n");
        code.append("if r.results_status() == 'failed':\n");
        code.append("    print('Error:')\n");
        code.append("    print(r.sprintf())\n");
        code.append("    sys.exit(1)\n\n");
        code.append("print('Received:')\n");
        code.append("print(r.sprintf())\n");
    }

    @Override
    public void addParameters(List<Param> params) {}

    @Override
    public boolean isSingleLineMode(List<Param> params) {
        // Always false, so ZephyrCodeGen takes the one-by-one calls and never reaches the empty
        // addParameters.
        return false;
    }
}
