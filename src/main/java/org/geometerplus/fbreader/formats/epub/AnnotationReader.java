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

    /**
     * Resets state so one reader can be reused. Returns null on IOException or when at most one
     * character was collected, and drops one trailing newline.
     */
    String readAnnotation(ZLFile zlfile)
    {
        inDescription = 0;
        annotation.delete(0, annotation.length());
        String s = null;
        try
        {
            ZLXMLProcessor.read(this, zlfile, 512);
            int i = annotation.length();
            if(i > 1)
            {
                if(annotation.charAt(i - 1) == '\n')
                    annotation.delete(i - 1, i);
                s = annotation.toString();
            }
        }
        catch(IOException ioexception) { }
        return s;
    }

    @Override
    public boolean processNamespaces()
    {
        return true;
    }

    @Override
    public boolean startElementHandler(String s, ZLStringMap zlstringmap)
    {
        // Tags are lowercased before testTag. Any other element inside a description adds a space,
        // so trimmed text from adjacent elements does not merge.
        s = s.toLowerCase();
        if(testTag("http://purl.org/dc/elements/1.1/", "description", s) || testTag("http://purl.org/metadata/dublin_core", "description", s))
            inDescription = 1;
        else
        if(inDescription == 1)
            annotation.append(" ");
        return false;
    }

    @Override
    public void characterDataHandler(char ac[], int i, int j)
    {
        // Text is trimmed, so word breaks come only from the spaces added at element boundaries.
        if(inDescription == 1)
            annotation.append(new String(ac, i, j).trim());
    }

    @Override
    public boolean endElementHandler(String s)
    {
        boolean flag = false;
        if(inDescription == 1)
        {
            s = s.toLowerCase();
            // Closing the description returns true and stops the read, so only the first
            // description is kept.
            if(testTag("http://purl.org/dc/elements/1.1/", "description", s) || testTag("http://purl.org/metadata/dublin_core", "description", s))
                flag = true;
            else
                annotation.append(" ");
        }
        return flag;
    }

    private final StringBuilder annotation;
    private int inDescription;
}
