package model.generator;

import java.util.HashMap;
import java.util.List;

import galrerel.ConnectionType;
import galrerel.View;

/**
 * Builds the source of a standalone Java client as text in one buffer. The parent handles passed
 * around are variable names in the generated code, not objects.
 */
public class JavaGenerator implements Generator {
    private View view;
    private HashMap<String, String> elementMap = new HashMap<String, String>();
    StringBuffer code = new StringBuffer(1000);
    int numVars = 0;
    
    public JavaGenerator (View view) {
        this.view = view;
    }

    /**
     * Returns everything appended so far and ignores parent. Called before endAPI, it yields an
     * unfinished class.
     */
    public String generateText(Object parent) {
        return code.toString();
    }

    public void addComment(Object parent, String text) {
        code.append("\n");
        code.append("\t\t\t// "+text+"\n");
    }

    public Object addSimpleParameter(Object parent, String name, String value) {
        // An empty value becomes a visible placeholder such as "<name>", so the generated call
        // still compiles and shows what to fill in.
        if(value.isEmpty()) value = "<"+name+">";
        // Returns the parent unchanged, so further simple parameters attach to the same element.
        code.append("\t\t\t"+parent+".addNewChild(\""+name+"\",\""+value+"\");\n");
        return parent;
    }

    public Object addTypeParameter(Object parent, String name) {
        // Variables are named xi, xi1, xi2, ... in creation order; numVars counts those already
        // emitted.
        String varName = "xi"+numVars;
        String prevVar = null;
        if(numVars == 0) {
            varName = "xi";
        } else {
            if(numVars == 1) {
                prevVar = "xi";
            } else {
                prevVar = "xi"+(numVars-1);
            }
        }
        // Was the last element handled a child of the same type?
        if(prevVar != null) {
            // Only the most recently created variable is compared. Two calls with "volume" give
            // "xi" both times and emit code once, but "volume", "aggr", "volume" creates xi, xi1
            // and xi2.
            String prevName = elementMap.get(prevVar);
            if(prevName != null && prevName.equals(name)) 
                return prevVar;
        }
        // The counter moves only when code is emitted, so a reused variable leaves no gap in the
        // numbering.
        numVars++;
        code.append("\n");
        code.append("\t\t\tNaElement "+varName+" = new NaElement( \""+name+"\" );\n");
        code.append("\t\t\t"+parent+".addNewChild("+varName+");\n");
        elementMap.put(varName, name);

        return varName;
    }

    /**
     * Emits the imports, the class header and the opening of main and its try block. endAPI closes
     * them, so the generated file is complete only after endAPI.
     */
    public Object beginOutput() {
        int vfilerFix = 0;
        int vserverMode = 0;

        code.append("import java.io.IOException;\n");
        code.append("import java.net.UnknownHostException;\n"); 	
        code.append("import java.util.List;\n");
        code.append("\n"); 	

        code.append("import netapp.manage.NaElement;\n");
        code.append("import netapp.manage.NaException;\n");
        code.append("import netapp.manage.NaServer;\n");
        code.append("\n"); 	

        code.append("public class ZapiClient {\n");
        code.append("\n"); 	

        code.append("\tpublic static void main(String[] args) {\n");
        code.append("\t\ttry {\n");

        String hostName = "";
        String userName = "";
        String vfilerName = "";
        String serverType = "NaServer.SERVER_TYPE_FILER";
        String transportType = "NaServer.TRANSPORT_TYPE_";
        String defaultProtocol = "HTTP";
        String port = "80";
        String major = "1";
        String minor = "0";
        
        // Get host to send API to
        ConnectionType connType = view.zapiDoc.getConnType(); 
        if(connType.equals(ConnectionType.FILER) || connType.equals(ConnectionType.FILER_SECURE)) {
            hostName = view.filerTabPanel.getHostName();
            userName = view.filerTabPanel.getUserName();
            String protocol = view.filerTabPanel.getProtocol();
            // The protocol name is appended to the prefix, so "HTTPS" yields
            // NaServer.TRANSPORT_TYPE_HTTPS.
            transportType += protocol;
            port = view.filerTabPanel.getPort();
            vfilerName = view.filerTabPanel.getVfilerName(); 
            String version = view.zapiDoc.getVersion(); 
            // A suffixed version such as "1.21_Cluster_Mode" is reduced to "1.21" and switches
            // vfiler tunneling to vserver tunneling below, unless it is a "_7_Mode" one.
            if(version.contains("Mode") || version.contains("Vserver")) {
                vserverMode = version.contains("_7_Mode") ? 0 : 1;
                version = version.replaceAll("_Cluster_Mode", "").replaceAll("_Vserver", "").replaceAll("_7_Mode", "");
            }
            // The remaining text is taken as "major.minor", and both parts are pasted into the
            // NaServer constructor.
            String[] parts = version.split("\\.");
            major = parts[0];
            minor = parts[1];
            // vfiler support was introduced in version 1.7
            // If the user want to set a vfiler in a lower
            // API version tool set the version will automatically
            // be changed to 1.7 below. Here we will déclare the
            // intension (by setting vfilerFix) so that the
            // user gets an warning that he must change the
            // version manually
            if(vfilerName.length() > 0) {
                int majorNum = Integer.parseInt(major);
                int minorNum = Integer.parseInt(minor);
                // Minor is compared as a number, so "1.10" stays unchanged while "1.5" becomes
                // "1.7".
                if(majorNum == 1 && minorNum < 7) {
                    minor = "7"; 
                    vfilerFix = 1;
                }
            }
        } else if(connType.equals(ConnectionType.DFM) || connType.equals(ConnectionType.DFM_SECURE)) {
            serverType = "NaServer.SERVER_TYPE_DFM";
            hostName = view.dfmTabPanel.getHostName();   
            userName = view.dfmTabPanel.getUserName();
            String protocol = view.dfmTabPanel.getProtocol();
            transportType += protocol;
            port = view.dfmTabPanel.getPort();
        }       

        // If hostname i empty set a default placeholder (otherwise we get an syntax error)
        if(hostName.isEmpty()) hostName = "<server name or IP address>";
        // If username i empty set a default placeholder (otherwise we get an syntax error)
        if(userName.isEmpty()) userName = "<user name>";
        // Backslashes and quotes are escaped for the string literals below, as in a domain user.
        hostName = hostName.replace("\\", "\\\\").replace("\"", "\\\"");
        userName = userName.replace("\\", "\\\\").replace("\"", "\\\"");
        vfilerName = vfilerName.replace("\\", "\\\\").replace("\"", "\\\"");
        
        if(vfilerFix == 1) {
            // The warning lands directly above the constructor line that carries the raised
            // version.
            code.append("       // Version must be at least 1.7 to send API to a vfiler\n"); 
        }

        code.append("\t\t\tNaServer s = new NaServer(\""+hostName+"\", "+major+" , "+minor+");\n");
        code.append("\t\t\ts.setServerType("+serverType+");\n");
        // TODO: Any reason to use TransportType types http and htts
        code.append("\t\t\ts.setTransportType("+transportType+");\n");
        code.append("\t\t\ts.setPort("+port+");\n");
        code.append("\t\t\ts.setStyle(NaServer.STYLE_LOGIN_PASSWORD);\n");
        
        // TODO: Let user fill in the password.
        code.append("\t\t\ts.setAdminUser(\""+userName+"\", \"<password>\");\n");
        // Tunneling is emitted only for filer connections with a vfiler name; vserverMode picks
        // which call.
        if(serverType.equals("NaServer.SERVER_TYPE_FILER") && vfilerName.length() > 0) {
            if (vserverMode != 0) {
                code.append("\t\t\ts.setVserverTunneling(\""+vfilerName+"\");\n");
            } else {
                code.append("\t\t\ts.setVfilerTunneling(\""+vfilerName+"\");\n");
            }
        }
        code.append("\n");
        code.append("\n");
        // The returned name is the server variable declared above. endAPI refers to "s" and "api"
        // by name, so these must stay in step.
        return "s";
    }

    public void endOutput(Object parent) {
    }

    public Object beginAPI(Object parent, String apiName, String comment, boolean withComment) {
        if(withComment)
            code.append("       // "+comment+"\n");
        code.append("\t\t\tNaElement api = new NaElement(\""+apiName+"\");\n");
        return "api";
    }

    public void endAPI(Object parent) {
        code.append("\n");
        code.append("\n");
        // The generated code prints the status attribute, then each direct child as name:content;
        // nested results are not expanded.
        code.append("\t\t\tNaElement xo = s.invokeElem(api);\n");
        code.append("\t\t\tSystem.out.println(xo.getAttr(\"status\"));\n");
        // TODO: do we need to add code to print more complex removes?
        code.append("\t\t\tList<NaElement> children = xo.getChildren();\n");
        code.append("\t\t\tfor (NaElement child : children) {\n");
        code.append("\t\t\t\tSystem.out.println(child.getName() + \":\" + child.getContent());\n");
        code.append("\t\t\t}\n");
        // These catch clauses close the try block opened in beginOutput, followed by the closing
        // of main and of the class.
        code.append("\t\t} catch (NaException e) {\n");
        code.append("\t\t\thandleException(e);\n");
        code.append("\t\t} catch (UnknownHostException e) {\n");
        code.append("\t\t\thandleException(e);\n");
        code.append("\t\t} catch (IOException e) {\n");
        code.append("\t\t\thandleException(e);\n");
        code.append("\t\t}\n");
        code.append("\t}\n");
        code.append("\tprivate static void handleException(Exception e) {\n");
        code.append("\t\tSystem.out.println(e.getMessage());\n");
        code.append("\t\te.printStackTrace();\t\t\n");
        code.append("\t}\n");
        code.append("}\n");
    }

    @Override
    public void addParameters(List<Param> params) {}
    
    @Override
    public boolean isSingleLineMode(List<Param> params) {
        return false;
    }
}
