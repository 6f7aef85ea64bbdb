package net.caldetra.mea.util;

/**
 * Filters of the person list: general ones (favourites, chat, mail, checked in) and tags.
 */
public class PersonFilterHelper {

    public enum eType {GENERAL, TAG}

    public static class FilterData {
        private final String icon;
        private final String name;
        private final Long id;
        private final eType type;

        public FilterData(String icon, String name, Long id, eType type) {
            this.icon = icon;
            this.name = name;
            this.id = id;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Long getId() {
            return id;
        }

        public eType getType() {
            return type;
        }
    }
}
