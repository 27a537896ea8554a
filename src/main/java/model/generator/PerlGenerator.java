/*
 * Builds a Perl client script as text in one shared buffer, filled by calls in order. beginOutput
 * writes the module preamble and the server setup and returns "$s". beginAPI declares "$api".
 * addTypeParameter and addSimpleParameter append child elements under whatever Perl variable name
 * they are given as parent. endAPI appends the invoke and result printing, and generateText
 * returns the whole buffer. Parents are passed around as Perl variable names in strings, and
 * nothing clears the buffer, so each instance accumulates a single script.
 */
package model.generator;

import java.util.HashMap;
import java.util.List;

import galrerel.ConnectionType;
import galrerel.View;

public class PerlGenerator implements Generator {
    StringBuffer code = new StringBuffer(1000);
    /**
     * Counts declared element variables and so drives their names: "$xi" first, then "$xi1",
     * "$xi2" and so on.
     */
    int numVars = 0;
    private View view;
    /**
     * Maps each declared variable name to the element name it holds, for the repeat check in
     * addTypeParameter.
     */
    private HashMap<String, String> elementMap = new HashMap<String, String>();

    public PerlGenerator(View view) {
        this.view = view;
    }

    public String generateText(Object parent) {
        return code.toString();
    }

    public void addComment(Object parent, String text) {
        code.append("\n");
        code.append("# " + text + "\n");
    }

    public Object addSimpleParameter(Object parent, String name, String value) {
        // An empty value becomes a visible placeholder, so name "volume" with "" emits '<volume>'
        // for the user to fill in.
        if (value.isEmpty()) value = "<" + name + ">";
        code.append(parent + "->child_add_string('" + name + "','" + value + "');\n");
        return parent;
    }

    /**
     * Returns the Perl variable to use as parent for this type's children; on the first call
     * numVars is 0 and "$xi" is declared, on the second varName is "$xi1" with prevVar "$xi".
     */
    public Object addTypeParameter(Object parent, String name) {
        String varName = "$xi" + numVars;
        String prevVar = null;
        if (numVars == 0) {
            varName = "$xi";
        } else if (numVars == 1) {
            prevVar = "$xi";
        } else {
            prevVar = "$xi" + (numVars - 1);
        }
        // Was the last element handled a child of the same type?
        if (prevVar != null) {
            String prevName = elementMap.get(prevVar);
            // Only the most recently declared variable is compared, so consecutive entries of the
            // same type share one element and no code is emitted, while a match further back still
            // declares a new variable.
            if (prevName != null && prevName.equals(name)) return prevVar;
        }
        // Incremented only when a variable is really declared, so reuse leaves no gaps in the
        // numbering.
        numVars++;
        code.append("\n");
        code.append("my " + varName + " = new NaElement('" + name + "');\n");
        code.append(parent + "->child_add(" + varName + ");\n");
        elementMap.put(varName, name);

        return varName;
    }

    /**
     * Reads connection settings from the view and emits the variables and NaServer setup; the
     * returned "$s" is also the fixed name that endAPI's invoke line uses.
     */
    public Object beginOutput() {
        code.append("require 5.6.1;\n");
        code.append("use lib '<path_to_nmsdk_root>/lib/perl/NetApp';\n");
        code.append("use strict;\n");
        code.append("use warnings;\n");
        code.append("use NaServer;\n");	
        code.append("use NaElement;\n");	
        code.append("\n\n");
        
        // These defaults stand when the connection type is neither filer nor DFM: FILER over HTTP
        // on port 80, version 1.0, with placeholders for host and user.
        String hostName = "";
        String userName = "";
        String vfilerName = "";
        String serverType = "FILER";
        String transportType = "HTTP";
        String port = "80";
        String major = "1";
        String minor = "0";
        int vfilerFix = 0;
        int vserverMode = 0;

        ConnectionType connType = view.zapiDoc.getConnType(); 
        if(connType.equals(ConnectionType.FILER) || connType.equals(ConnectionType.FILER_SECURE)) {
            hostName = view.filerTabPanel.getHostName();
            userName = view.filerTabPanel.getUserName();
            // The panel's protocol string is passed unchanged to set_transport_type.
            transportType = view.filerTabPanel.getProtocol();
            port = view.filerTabPanel.getPort();
            vfilerName = view.filerTabPanel.getVfilerName(); 
            String version = view.zapiDoc.getVersion(); 
            // Identify mode- and vserver-suffixed version values
            if (version.contains("Mode") || version.contains("Vserver")) {
                // Any suffixed version except a "_7_Mode" one selects vserver calls.
                vserverMode = version.contains("_7_Mode") ? 0 : 1;
                // For example, "1.21_Cluster_Mode" becomes "1.21", and vserverMode makes the
                // script call set_vserver instead of set_vfiler; a "_7_Mode" one keeps set_vfiler.
                version = version.replaceAll("_Cluster_Mode", "").replaceAll("_Vserver", "").replaceAll("_7_Mode", "");
            }
            // The dot is regex-escaped so "1.21" splits into major "1" and minor "21".
            String[] parts = version.split("\\.");
            major = parts[0];
            minor = parts[1];
            // vfiler support was introduced in version 1.7
            // If the user want to set a vfiler in a lower
            // API version tool set the version will automatically
            // be changed to 1.7 below. Here we will declare the
            // intension (by setting vfilerFix) so that the
            // user gets an warning that he must change the
            // version manually
            if(vfilerName.length() > 0) {
                int majorNum = Integer.parseInt(major);
                int minorNum = Integer.parseInt(minor);
                // Example: version "1.5" with a vfiler set gives minor 5 < 7, so the script
                // constructs NaServer with 1, 7 and carries the warning; majors other than 1 are
                // left alone.
                if(majorNum == 1 && minorNum < 7) {
                    minor = "7"; 
                    vfilerFix = 1;
                }
            }
        } else if(connType.equals(ConnectionType.DFM) || connType.equals(ConnectionType.DFM_SECURE)) {
            // DFM takes no version or vfiler from the view, so the script stays at 1.0 without
            // tunneling.
            serverType = "DFM";
            hostName = view.dfmTabPanel.getHostName();            
            userName = view.dfmTabPanel.getUserName();
            transportType = view.dfmTabPanel.getProtocol();
            port = view.dfmTabPanel.getPort();
        }
        
        // If hostname i empty set a default placeholder (otherwise we get an syntax error)
        if(hostName.isEmpty()) hostName = "<server name or IP address>";
        // If username i empty set a default placeholder (otherwise we get an syntax error)
        if(userName.isEmpty()) userName = "<user name>";

        // Host and user go inside single-quoted Perl literals exactly as entered.
        code.append("my $server = '"+hostName+"';\n");
        code.append("my $user = '"+userName+"';\n");	
        // TODO: Let user fill in the password.
        code.append("my $password = '<password>';\n");
        // $vfiler is declared under the same condition as its use below, so "use strict" never
        // meets an undeclared variable.
        if(serverType.equals("FILER") && vfilerName.length() > 0) {
            code.append("my $vfiler = '"+vfilerName+"';\n");
        }

        code.append("my $port = '"+port+"';\n\n");
        
        if(vfilerFix == 1) {
            code.append("# Version must be at least 1.7 to send API to a vfiler\n"); 
        }
        
        // Major and minor are inserted unquoted as numeric arguments.
        code.append("my $s = new NaServer($server, "+major+", "+minor+");\n");
        code.append("$s->set_style('LOGIN');\n");
        code.append("$s->set_admin_user($user, $password);\n");
        code.append("$s->set_transport_type('"+transportType+"');\n");
        code.append("$s->set_server_type('"+serverType+"');\n");
        code.append("$s->set_port($port);\n");
        if(serverType.equals("FILER") && vfilerName.length() > 0) {
            if (vserverMode != 0) {
                code.append("$s->set_vserver($vfiler);\n");
            } else {
                code.append("$s->set_vfiler($vfiler);\n");
            }
        }
        code.append("\n");
        
        return "$s";
    }

    public void endOutput(Object parent) {
    }

    /**
     * The parent is ignored; the request is always "$api", the name endAPI's generated code refers
     * to.
     */
    public Object beginAPI(Object parent, String apiName, String comment, boolean withComment) {
        if (withComment) code.append("# " + comment + "\n");
        code.append("my $api = new NaElement('" + apiName + "');\n");
        return "$api";
    }

    /**
     * The emitted code prints the request, invokes it on $s, exits with status 1 on a 'failed'
     * result, and otherwise prints the response.
     */
    public void endAPI(Object parent) {
        code.append("\n");
        code.append("\n");
        code.append("print \"Calling:\\n\";\n");
        code.append("print $api->sprintf();\n");
        code.append("my $r = $s->invoke_elem($api);\n");
        code.append("if ($r->results_status() eq 'failed') {\n");
        code.append("    print \"Error:\\n\";\n");
        code.append("    print $r->sprintf();\n");
        code.append("    exit 1;\n");
        code.append("}\n");
        code.append("\n");
        code.append("print \"Received:\\n\";\n");
        code.append("print $r->sprintf();\n");
    }

    /**
     * Parameters arrive one at a time through the add methods, so this list form does nothing
     * here.
     */
    @Override
    public void addParameters(List<Param> params) {}
    
    @Override
    public boolean isSingleLineMode(List<Param> params) {
        return false;
    }
}
