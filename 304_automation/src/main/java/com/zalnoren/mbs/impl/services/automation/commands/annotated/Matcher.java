package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class provide support for matching an automation entity (rule, template, handler) specified filter.
 *
 */
final class Matcher {

    private Matcher() {
        throw new AssertionError(Matcher.class.getName() + "can not be instantiated.");
    }

    /**
     * Test if an entity given by a mapper matches the filter, specified by its name, tag or UID.
     *
     * @param mapper the entity's mapper
     * @param filter the name's, tag's or UID's filter
     * @return true if entity matched, false otherwise
     */
    static boolean matches(Mapper<?> mapper, final String filter) {
        // A null filter matches every entity.
        if (filter == null) {
            return true;
        }
        // The names are taken before the entity is cleared; clearing it afterwards keeps the
        // mapper from holding on to the entity between calls.
        final Collection<String> names = mapper.names();
        mapper.setEntity(null);
        for (String name : names) {
            // The match is a case-insensitive substring test, so "Lamp" matches a tag
            // "kitchen-lamp". Null names are skipped.
            if (name != null && name.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Provides an abstraction for filter names, given entity.
     *
     * @param <T> the type of entity
     */
    interface Mapper<T> {
        /**
         * Returns the names (UID, name, tags) for matching.
         *
         * @return a collection of strings representing the (uid, name, tags) of the matching entity
         */
        Collection<String> names();

        /**
         * Sets a new entity to be matched.
         *
         * @param entity the new entity to be matched
         */
        void setEntity(T entity);
    }

    /**
     * Creates a handler mapper.
     *
     * @return a newly created handler mapper
     */
    static Mapper<Handler> getHandlerMapper() {
        return new Mapper<Handler>() {
            private Handler entity;
            public Collection<String> names() {
                // With no entity set, the mapper yields no names, so matches returns false for any
                // non-null filter.
                if (null == entity) {
                    return Collections.<String>emptyList();
                }
                List<String> ret = new ArrayList<String>();
                // The UID is added without a null check, unlike tags and name; a null UID is then
                // skipped by the null test in matches.
                ret.add(entity.getUID());
                if (entity.getTags() != null) {
                    ret.addAll(entity.getTags());
                }
                if (entity.getName() != null) {
                    ret.add(entity.getName());
                }
                return ret;
            }
            public void setEntity(Handler t) {
                this.entity = t;
            }
        };
    }

    /**
     * Creates a rule mapper.
     *
     * @return a newly created rule mapper
     */
    static Mapper<Rule> getRuleMapper() {
        return new Mapper<Rule>() {
            private Rule entity;

            public Collection<String> names() {
                if (null == entity) {
                    return Collections.<String>emptyList();
                }
                List<String> ret = new ArrayList<String>();
                ret.add(entity.getUID());
                if (entity.getTags() != null) {
                    ret.addAll(entity.getTags());
                }
                if (entity.getName() != null) {
                    ret.add(entity.getName());
                }
                return ret;
            }

            public void setEntity(Rule t) {
                this.entity = t;
            }
        };
    }

    /**
     * Creates a template mapper.
     *
     * @return a newly created template mapper
     */
    static Mapper<Template> getTemplateMapper() {
        return new Mapper<Template>() {
            private Template entity;

            public Collection<String> names() {
                if (null == entity) {
                    return Collections.<String>emptyList();
                }
                List<String> ret = new ArrayList<String>();
                ret.add(entity.getUID());
                if (entity.getTags() != null) {
                    ret.addAll(entity.getTags());
                }
                if (entity.getName() != null) {
                    ret.add(entity.getName());
                }
                return ret;
            }

            public void setEntity(Template t) {
                this.entity = t;
            }
        };
    }
}
