/*
 * Represents one conditional identity: a uid, an array of OSGi ConditionInfo objects, a name and a
 * description, built from a JSON string in createIdentity or by readObject when the provider loads
 * stored records. From the uid it derives the names of the allow and deny
 * ConditionalPermissionInfo entries the provider writes for it, and equality is by uid alone.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.condition;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Filter;
import org.osgi.service.condpermadmin.ConditionInfo;

class CPIIdentity implements Identity, Externalizable
{
    final CPIIdentityProvider provider;

    String uid; // identity uid
    /**
     * Used as-is as the conditions of both CPI entries the provider builds for this identity;
     * getRealObject returns the same array.
     */
    ConditionInfo[] conditionInfos;
    String name;
    String description;

    /**
     * Derived
     */
    String cpiIdAllow; // CPI name for ALLOW
    String cpiIdDeny;  // CPI name for DENY

    /**
     * CPIIdentityProvider treats any CPI whose name begins with this prefix as its own when
     * locating its block in the permission table.
     */
    final static String PREFIX = "policyadmin.condition.";
    final static String ALLOW_SUFFIX = "_allow";
    final static String DENY_SUFFIX = "_deny";

    CPIIdentity(final CPIIdentityProvider provider)
    {
        this.provider = provider;
    }

    /**
     * JSON and ConditionInfo format errors are rethrown as a PolicyException carrying the raw
     * encoded text; a PolicyException thrown by decode itself passes through unwrapped.
     */
    CPIIdentity(final CPIIdentityProvider provider, final String uid, final String encoded) throws PolicyException
    {
        this.uid = uid;
        this.provider = provider;
        try
        {
            decode(encoded);
        }
        catch (IllegalArgumentException | JSONException e)
        {
            throw new PolicyException(0,
                encoded, e);
        }
        initCPIIds();
    }

    @Override
    public String getType()
    {
        return provider.getType();
    }

    void initCPIIds()
    {
        // For uid "u1" this yields "policyadmin.condition.u1_allow" and
        // "policyadmin.condition.u1_deny"; setLength cuts the buffer back to prefix plus uid so
        // the second suffix replaces the first.
        StringBuffer sb = new StringBuffer(PREFIX);
        sb.append(uid);
        int size = sb.length();
        sb.append(ALLOW_SUFFIX);
        cpiIdAllow = sb.toString();
        sb.setLength(size);
        sb.append(DENY_SUFFIX);
        cpiIdDeny = sb.toString();
    }

    @Override
    public String getUID()
    {
        return uid;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public Map<String, ?> getProperties()
    {
        return null;
    }

    @Override
    public ConditionInfo[] getRealObject()
    {
        return conditionInfos;
    }

    @Override
    public boolean match(final Filter filter)
    {
        return false;
    }

    /**
     * Writes the uid, a count and each condition's encoded form; a null array is written as count
     * 0 and reads back as an empty array. Name and description are not written, so identities read
     * back this way have them null.
     */
    @Override
    public void writeObject(final OutputStream os) throws Exception
    {
        PDataStream.writeUTF(uid, os);
        PDataStream.writeInt(null == conditionInfos ? 0 : conditionInfos.length, os);
        for (int i = 0; conditionInfos != null && i < conditionInfos.length; i++)
        {
            PDataStream.writeUTF(conditionInfos[i].getEncoded(), os);
        }
    }

    @Override
    public void readObject(final InputStream iStream) throws Exception
    {
        uid = PDataStream.readUTF(iStream);
        int len = PDataStream.readInt(iStream);
        conditionInfos = new ConditionInfo[len];
        for (int i = 0; i < len; i++)
        {
            String encoded = PDataStream.readUTF(iStream);
            conditionInfos[i] = new ConditionInfo(encoded);
        }
        // Recomputed because the CPI names depend on the uid just read.
        initCPIIds();
    }

    void decode(final String encoded) throws PolicyException
    {
        JSONObject json = new JSONObject(encoded);
        name = json.getString("name");
        description = json.getString("description");

        // The conditions value must be a run of bracketed ConditionInfo encodings with only commas
        // between them: [A "x"],[B "y"] gives two entries, while any other character outside
        // brackets, a space included, throws. A ']' preceded by a backslash does not close an
        // entry, and a final '[' that is never closed adds nothing.
        char[] conds = json.getString("conditions").toCharArray();
        // hackish parsing of the ConditionInfo headers
        int start = -1;
        List<ConditionInfo> infos = new ArrayList<>();
        for (int i = 0; i < conds.length; i++)
        {
            if (start == -1)
            {
                if (conds[i] == ',')
                {
                    continue;
                }
                else if (conds[i] == '[')
                {
                    start = i;
                }
                else
                {
                    throw new PolicyException(0,
                        "illegaly encoded condition: " + new String(conds), null);
                }
            }
            else
            {
                if (conds[i] == ']' && conds[i-1] != '\\')
                {
                    ConditionInfo ci = new ConditionInfo(new String(conds, start, i - start + 1));
                    infos.add(ci);
                    start = -1;
                }
            }
        }
        conditionInfos = infos.toArray(new ConditionInfo[infos.size()]);
    }

    @Override
    public int hashCode()
    {
        // Only uid takes part, matching equals, so two identities with the same uid but different
        // conditions are equal and hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( (uid == null) ? 0 : uid.hashCode() );
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CPIIdentity other = (CPIIdentity) obj;
        if (uid == null)
        {
            if (other.uid != null)
                return false;
        }
        else if (!uid.equals(other.uid))
            return false;
        return true;
    }
}
