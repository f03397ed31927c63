/*
 * Checks that Object2Xml, used as the XMLReader of a SAXSource, turns a file value type into an
 * element. That element's fileType and mimeType attributes join the extensions and MIME types of
 * the type's file-type group with commas. An identity Transformer drives the reader and writes its
 * events as bytes. A DOM parser reads those bytes back so the attributes can be read from the
 * document element.
 */
package com.fennoria.lib.ucatalog.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileTypeGroup;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Object2XmlTest {

    /**
     * Sets only the extension and the MIME type.
     */
    private static UcFileType fileType(String extension, String mimeType) {
        UcFileType fileType = new UcFileType();
        fileType.setExtension(extension);
        fileType.setMimeType(mimeType);
        return fileType;
    }

    @Test
    public void fileValueTypeWithAGroupListsEveryFileTypeOfTheGroup() throws Exception {
        // A LinkedHashSet keeps doc before pdf, which fixes the order of the joined strings the
        // test expects. A HashSet could give either order.
        Set<UcFileType> fileTypes = new LinkedHashSet<UcFileType>();
        fileTypes.add(fileType("doc", "application/msword"));
        fileTypes.add(fileType("pdf", "application/pdf"));
        UcFileTypeGroup group = new UcFileTypeGroup();
        group.setFileTypes(fileTypes);
        UcValueTypeFile valueType = new UcValueTypeFile();
        valueType.setId("1");
        valueType.setName("Type_Document");
        valueType.setMetaType(new UcMetaType(Constants.METATYPE_FILE, "File"));
        valueType.setFileTypeGroup(group);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The empty InputSource gives the reader nothing to parse, so every event comes from the
        // value type passed to Object2Xml.
        TransformerFactory.newInstance().newTransformer().transform(
                new SAXSource(new Object2Xml(valueType), new InputSource()), new StreamResult(xml));

        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.toByteArray())).getDocumentElement();
        // Two file types give "doc,pdf", with no spaces and no trailing comma.
        assertEquals("doc,pdf", element.getAttribute("fileType"));
        assertEquals("application/msword,application/pdf", element.getAttribute("mimeType"));
    }
}
