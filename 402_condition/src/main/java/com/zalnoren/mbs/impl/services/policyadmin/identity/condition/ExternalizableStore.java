/*
 * Maps identity records and the CPI list onto DB node paths: members/<id> for identities,
 * groups/<id> for groups, and a single cpis node holding an array of encoded CPI strings.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.condition;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * Serializing, Deserializing DB operations
 */
class ExternalizableStore
{
    private final DB db;
    private final String[] membersRoot = {"members"};
    /**
     * The id slot is filled per call; get and put hold the membersNode lock while writing it so
     * concurrent calls cannot mix paths, and they set it in both arrays whatever group says.
     */
    private final String[] membersNode = new String[]{"members", null};
    private final String[] groupsRoot = {"groups"};
    private final String[] groupsNode = new String[]{"groups", null};
    private final String[] cpisNode = new String[]{"cpis"}; // used to store the encoded cpi objects

    ExternalizableStore(final DB db)
    {
        this.db = db;
    }

    String[] listMembers() throws IOException
    {
        return db.list(membersRoot, (byte) 1);
    }

    String[] listGroups() throws IOException
    {
        return db.list(groupsRoot, (byte) 1);
    }

    Externalizable get(final String id, final Externalizable extern,
                       final boolean group) throws IOException
    {
        synchronized (membersNode)
        {
            membersNode[1] = groupsNode[1] = id;
            String[] node = group ? groupsNode : membersNode;
            db.getValue(node, extern);
        }

        return extern;
    }

    void put(final String id, final Externalizable extern, final boolean group) throws IOException
    {
        synchronized (membersNode)
        {
            membersNode[1] = groupsNode[1] = id;
            String[] node = group ? groupsNode : membersNode;
            // A null value deletes the node, which updateIdentity uses for removal.
            if (null == extern)
            {
                db.delete(node);
            }
            else
            {
                db.setValue(node, extern, (byte) 20);
            }
        }
    }

    void put(final String[] cpis) throws IOException
    {
        db.setValue(cpisNode, cpis, (byte) 2);
    }

    String[] listEncodedCpis() throws IOException
    {
        Object value = db.getValue(cpisNode);
        // Null when nothing is stored or the node holds something other than a String array;
        // loadAndApplyCPIs treats both as no stored list.
        return value instanceof String[] ? (String[]) value : null;
    }

    void close()
    {
        db.close();
    }
}
