/*
 * Orders an event's speakers by their person's last name and then by first name, comparing the
 * sort keys from Utils.replaceNameForSorting.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.util.Utils;

/**
 * Orders an event's speakers by last name, then first name (accents and case ignored).
 */
public class SpeakerComparator implements Comparator<EventsHaveSpeakers> {

    @Override
    public int compare(EventsHaveSpeakers first, EventsHaveSpeakers second) {
        Person a = first.getPerson();
        Person b = second.getPerson();
        // Both names are first made into sort keys, so case and accents do not count, and a null
        // name becomes empty and sorts before any other name.
        int byLastname = Utils.replaceNameForSorting(a.getLastname()).compareTo(Utils.replaceNameForSorting(b.getLastname()));
        if (byLastname != 0) {
            return byLastname;
        }
        // The first name decides only when the last names are equal; when both names are equal,
        // the result is 0.
        return Utils.replaceNameForSorting(a.getFirstname()).compareTo(Utils.replaceNameForSorting(b.getFirstname()));
    }
}
