package eu.fenvatia.elo.ix.helperplugins.utils;

import de.elo.ix.client.UserInfo;

import java.util.HashMap;

public class UserUtils {

    /**
     * A copy of the user the caller may change without touching the original: the group list,
     * the user properties and the LDAP properties are copied, the other members are immutable or
     * only replaced, never changed in place.
     */
    public static UserInfo cloneUser(UserInfo user) {
        UserInfo ret = new UserInfo();
        ret.setId(user.getId());
        ret.setGuid(user.getGuid());
        ret.setName(user.getName());
        ret.setDesc(user.getDesc());
        ret.setType(user.getType());
        ret.setFlags(user.getFlags());
        ret.setFlags2(user.getFlags2());
        ret.setLastLoginIso(user.getLastLoginIso());
        ret.setSuperiorId(user.getSuperiorId());
        ret.setParent(user.getParent());
        ret.setOrgUnitIds(user.getOrgUnitIds());
        ret.setKeylist(user.getKeylist());
        ret.setTStamp(user.getTStamp());
        ret.setGroupList(user.getGroupList() == null ? null : user.getGroupList().clone());
        ret.setUserProps(user.getUserProps() == null ? null : user.getUserProps().clone());
        ret.setLdapProperties(user.getLdapProperties() == null ? null
                : new HashMap<String, String>(user.getLdapProperties()));
        return ret;
    }
}
