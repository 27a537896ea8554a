/*
 * Builds the request as a dom4j XML tree rather than text. beginOutput creates the root "netapp"
 * element with version and optional vfiler or vserver attributes. beginAPI nests the API element
 * under that root, and the parameter methods nest child elements. generateText pretty-prints the
 * whole owning document. Parents are dom4j Elements cast from Object, and the tree itself carries
 * all state.
 */
package model.generator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import galrerel.ConnectionType;
import galrerel.View;

public class XMLGenerator implements Generator {
    private View view;

    public XMLGenerator(View view) {
        this.view = view;
    }

    public Object beginAPI(Object parent, String apiName, String comment, boolean withComment) {
        Element element = (Element) parent;
        // The comment node is added to the parent before the API element, so it precedes it in the
        // output.
        if(withComment)    element.addComment(comment);
        return element.addElement(apiName);
    }

    public void endAPI(Object element) {
    }

    /**
     * Writing element.getDocument() rather than the element means any element of the tree yields
     * the full document.
     */
    public String generateText(Object parent) {
        Element element = (Element) parent;
        StringWriter writer = new StringWriter();
        OutputFormat format = OutputFormat.createPrettyPrint();
        XMLWriter xmlWriter = new XMLWriter(writer, format);
        try {
            xmlWriter.write(element.getDocument());
            xmlWriter.flush();
        } catch (IOException e) {
            // Ignore it is a StringWriter
        }
        return writer.toString();
    }

    public void addComment(Object parent, String text) {
        ((Element) parent).addComment(text);
    }

    /**
     * Returns the new child element itself, and an empty value produces an empty element with no
     * placeholder.
     */
    public Object addSimpleParameter(Object parent, String name, String value) {
        Element element = ((Element) parent).addElement(name);
        element.setText(value);
        return element;
    }

    public Object addTypeParameter(Object parent, String name) {
        Element element = (Element) parent;
        // When the parent already has the requested name it is reused, e.g. parent "volume-info"
        // with name "volume-info" returns the parent instead of nesting a duplicate.
        if (element.getName().equals(name)) {
            return parent;
        }
        return element.addElement(name);
    }

    public Object beginOutput() {
        QName name = DocumentHelper.createQName("netapp", DocumentHelper.createNamespace("", "http://www.netapp.com/filer/admin"));
        Element element = DocumentHelper.createDocument().addElement(name);
        ConnectionType connType = view.zapiDoc.getConnType(); 
        if(connType.equals(ConnectionType.FILER) || connType.equals(ConnectionType.FILER_SECURE)) {
            String vfilerName = view.filerTabPanel.getVfilerName(); 
            String version = view.zapiDoc.getVersion(); 
            if(vfilerName.length() > 0) {
                // Cluster-Mode and Vserver versions use the vserver attribute, 7-Mode ones vfiler
                if (version.contains("_Cluster_Mode") || version.contains("_Vserver")) {
                    element.addAttribute("vserver", vfilerName);
                } else {
                    element.addAttribute("vfiler", vfilerName);
                }
            }
            // Identify mode- and vserver-suffixed version values and strip the suffix
            if (version.contains("Mode") || version.contains("Vserver")) {
                // For example, "1.21_Cluster_Mode" is written as version "1.21".
                version = version.replaceAll("_Cluster_Mode", "").replaceAll("_Vserver", "").replaceAll("_7_Mode", "");
            }
            element.addAttribute("version", version);
        } else {
            // Non-filer connections get a fixed version "1.0" and no tunneling attribute.
            element.addAttribute("version", "1.0");
        }
        // The root becomes the parent passed to beginAPI.
        return element;
    }

    public void endOutput(Object element) {
    }

    @Override
    public void addParameters(List<Param> params) {}
    
    @Override
    public boolean isSingleLineMode(List<Param> params) {
        return false;
    }
}
