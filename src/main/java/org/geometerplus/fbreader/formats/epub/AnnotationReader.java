/*
 * Pulls the Dublin Core description text out of an XML file as a plain annotation string.
 * readAnnotation resets state and hands the file to ZLXMLProcessor, which calls back the element
 * and character handlers. After a description start tag, trimmed text runs are appended, with a
 * space added at each nested start or end tag. The matching end tag returns true to end the read.
 */
package org.geometerplus.fbreader.formats.epub;

import java.io.IOException;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.xml.ZLStringMap;
import org.geometerplus.zlibrary.core.xml.ZLXMLProcessor;
import org.geometerplus.zlibrary.core.xml.ZLXMLReaderAdapter;

class AnnotationReader extends ZLXMLReaderAdapter
{

    AnnotationReader()
    {
        annotation = new StringBuilder();
    }

    String readAnnotation(ZLFile file)
    {
        inDescription = 0;
        // The builder is reused between calls, so it is emptied before each read.
        annotation.delete(0, annotation.length());
        String result = null;
        try
        {
            ZLXMLProcessor.read(this, file, 512);
            int length = annotation.length();
            // Output of zero or one character gives null, as does an IOException.
            if(length > 1)
            {
                if(annotation.charAt(length - 1) == '\n')
                    annotation.delete(length - 1, length);
                result = annotation.toString();
            }
        }
        catch(IOException e) { }
        return result;
    }

    @Override
    public boolean processNamespaces()
    {
        // Namespace processing lets testTag match the tag against either Dublin Core namespace
        // URI.
        return true;
    }

    @Override
    public boolean startElementHandler(String tag, ZLStringMap attributes)
    {
        tag = tag.toLowerCase();
        if(testTag("http://purl.org/dc/elements/1.1/", "description", tag) || testTag("http://purl.org/metadata/dublin_core", "description", tag))
            inDescription = 1;
        else
        if(inDescription == 1)
            annotation.append(" ");
        return false;
    }

    @Override
    public void characterDataHandler(char ch[], int start, int length)
    {
        if(inDescription == 1)
            annotation.append(new String(ch, start, length).trim());
    }

    @Override
    public boolean endElementHandler(String tag)
    {
        boolean stop = false;
        if(inDescription == 1)
        {
            tag = tag.toLowerCase();
            if(testTag("http://purl.org/dc/elements/1.1/", "description", tag) || testTag("http://purl.org/metadata/dublin_core", "description", tag))
                stop = true;
            else
                annotation.append(" ");
        }
        return stop;
    }

    private final StringBuilder annotation;
    /**
     * Set to 1 once a description starts; only readAnnotation resets it to 0.
     */
    private int inDescription;
}
