/*
 * Resolves a link label to the part before its '#', so "ch1.html#p5" gives ["ch1.html"]. A label
 * with no '#', or one that starts with '#', gives no candidates.
 */
package org.geometerplus.fbreader.formats.epub;

import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;

class FragmentLabelResolver
    implements BookModel.LabelResolver
{

    FragmentLabelResolver(EpubReader reader)
    {
        owner = reader;
    }

    @Override
    public List getCandidates(String label)
    {
        int hash = label.indexOf("#");
        if(hash > 0)
            return Collections.singletonList(label.substring(0, hash));
        return Collections.emptyList();
    }

    private final EpubReader owner;
}
