package org.geometerplus.fbreader.formats.epub;

import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.bookmodel.BookModel;

class FragmentLabelResolver
    implements BookModel.LabelResolver
{

    FragmentLabelResolver(EpubReader epubreader)
    {
        owner = epubreader;
    }

    @Override
    public List getCandidates(String s)
    {
        // Only the part before '#' is a candidate: "ch1.html#sec2" gives "ch1.html". No '#', or
        // '#' at index 0, gives none.
        int i;
        i = s.indexOf("#");
        if(i > 0)
            return Collections.singletonList(s.substring(0, i));
        return Collections.emptyList();
    }

    private final EpubReader owner;
}
