/*
 * Parses an XML string into a DOM Document, returning null when parsing fails.
 */
package fendania.btcontrollereditor;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLTools {

    public static Document XMLfromString(String xml){

        Document doc = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities; not every parser supports these features
        try {
            // Both features are set in one try, so if the first setFeature throws, the second is
            // skipped too and parsing goes ahead with the factory defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Tools.stat("XML", "External entity features not supported: " + e.getMessage());
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The string is read as characters, so any encoding named in the XML declaration is
            // not used to decode it.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Tools.stat("XML", "XML parse error: " + e.getMessage());
            return null;
        } catch (SAXException e) {
            Tools.stat("XML", "Wrong XML file structure: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Tools.stat("XML", "I/O exeption: " + e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            // Each failure path ends with null, so callers must check the result. A null xml makes
            // the StringReader constructor throw NullPointerException, which lands here, leaving
            // doc null.
            Log.e("XMLParser", "Doc: e: " + e.getMessage());
            Tools.stat("XMLParser", "Doc: e: " + e.getMessage());
        }

        return doc;

    }

}
