/*
 * Extends the generic DAO for group links with creation from lists of source and target ids, and a
 * map of links that putInMap fills, clearMap empties and loadFromPersistence reloads. Adds deletes
 * by string id, and deletes and updates that skip notification; sendEvent can then report the
 * changed datapoint ids.
 */
package com.welvera.txa100.easy.dao;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;

import java.util.Collection;
import java.util.List;

public interface GroupLinkDAO extends DAO<GroupLink> {

	GroupLink createGroupLink(List<Long> sourceList, List<Long> targetList) throws DAOException;

    Collection<Link> getAllLinks();

    void putInMap(GroupLink groupLink);

    void clearMap();

    void loadFromPersistence();

    GroupLink getGroupLink(Link link) throws DAOException;

    void delete(String id) throws DAOException;

    void deleteWithoutNotification(String id) throws DAOException;

    void updateWithoutNotification(GroupLink grpLink) throws DAOException;

    void sendEvent(Collection<Long> updatedDpIds);

    void update(Collection<GroupLink> list) throws DAOException;
}
