/*
 * Per-domain LDAP settings bound from configuration: name and prefix, a default bind account,
 * group mappings, the attribute names read from entries, search filter templates, time limits,
 * nesting depth and the JNDI environment. The constructor fills the environment with defaults;
 * every setter replaces a whole value, so installing a new environment map drops those defaults
 * unless it repeats them. Getters return the live collections, so changes through them affect this
 * domain directly.
 */
package eu.fenvatia.net.adsi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class ADSIDomain {
	
	private String name;
	private String domainPrefix;
	private String defaultUserName;
	/**
	 * Stored and returned exactly as given; nothing in this class decrypts it.
	 */
	private String defaultUserPasswordEncr;
	/**
	 * Maps a key to a list of strings; empty by default, so HashMap.get on an unmapped key returns
	 * null.
	 */
	private HashMap<String, ArrayList<String>> groupMappings = new HashMap<String, ArrayList<String>>();
	/**
	 * Attribute names read from directory entries: the account name, the group membership and the
	 * mail attribute. Each holds the default shown until a setter replaces it.
	 */
	private String attributeForUserPropOS	= "sAMAccountName";
	private String attributeNameMemberOf	= "memberOf";
	private String attributeNameMail		= "mail";
	private Integer changedMembers = 0;
	/**
	 * Each template holds one {0} argument slot: the group filter matches group objects whose
	 * member equals it, the mail and person filters match person objects by mail or by
	 * sAMAccountName.
	 */
	private String searchFilterForGroups 	= "(&(objectCategory=group)(member={0}))";
	private String searchFilterForMail 		= "(&(objectclass=person)(mail={0}))";
	private String searchFilterForPerson 	= "(&(objectclass=person)(sAMAccountName={0}))";
	/**
	 * Both limits are kept in seconds, 9 for searches and 10 for connecting; being Integer, they
	 * can be set to null.
	 */
	private Integer searchTimeLimitSecondsInteger = 9 ;
	private Integer connectionTimeoutSeconds = 10;
	private TreeMap<String,String> initialContextEnvironment = new TreeMap<String, String>();
	private Integer maxGroupNesting = 0;
	private String nameFormatter = "$CN$";
	
	public ADSIDomain() 
	{ 
		// Defaults pick the JDK's LDAP context factory, have objectGUID, objectSid and
		// msExchMailboxGuid returned as byte arrays instead of strings, turn on connection pooling
		// and use simple name-and-password binding.
		initialContextEnvironment.put("java.naming.factory.initial",
									  "com.sun.jndi.ldap.LdapCtxFactory"); 
		initialContextEnvironment.put("java.naming.ldap.attributes.binary",
		  	  						  "objectGUID objectSid msExchMailboxGuid"); 
		initialContextEnvironment.put("com.sun.jndi.ldap.connect.pool",
	  	  	  						  "true");
		initialContextEnvironment.put("java.naming.security.authentication",
	  	  	  						  "simple");
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDomainPrefix() {
		return domainPrefix;
	}
	public void setDomainPrefix(String domainPrefix) {
		this.domainPrefix = domainPrefix;
	}
	public HashMap<String, ArrayList<String>> getGroupMappings() {
		return groupMappings;
	}
	public void setGroupMappings(HashMap<String, ArrayList<String>> groupMappings) {
		this.groupMappings = groupMappings;
	}
	public String getAttributeForUserPropOS() {
		return attributeForUserPropOS;
	}
	public void setAttributeForUserPropOS(String attributeForUserPropOS) {
		this.attributeForUserPropOS = attributeForUserPropOS;
	}
	public String getAttributeNameMemberOf() {
		return attributeNameMemberOf;
	}
	public void setAttributeNameMemberOf(String attributeNameMemberOf) {
		this.attributeNameMemberOf = attributeNameMemberOf;
	}
	public String getAttributeNameMail() {
		return attributeNameMail;
	}
	public void setAttributeNameMail(String attributeNameMail) {
		this.attributeNameMail = attributeNameMail;
	}
	public String getSearchFilterForGroups() {
		return searchFilterForGroups;
	}
	public void setSearchFilterForGroups(String searchFilterForGroups) {
		this.searchFilterForGroups = searchFilterForGroups;
	}
	public Integer getMaxGroupNesting() {
		return maxGroupNesting;
	}
	public void setMaxGroupNesting(Integer maxGroupNesting) {
		this.maxGroupNesting = maxGroupNesting;
	}
	public String getNameFormatter() {
		return nameFormatter;
	}
	public void setNameFormatter(String nameFormatter) {
		this.nameFormatter = nameFormatter;
	}
	public String getSearchFilterForMail() {
		return searchFilterForMail;
	}
	public void setSearchFilterForMail(String searchFilterForMail) {
		this.searchFilterForMail = searchFilterForMail;
	}
	public String getSearchFilterForPerson() {
		return searchFilterForPerson;
	}
	public void setSearchFilterForPerson(String searchFilterForPerson) {
		this.searchFilterForPerson = searchFilterForPerson;
	}
	public Integer getSearchTimeLimitSecondsInteger() {
		return searchTimeLimitSecondsInteger;
	}
	public void setSearchTimeLimitSecondsInteger(Integer searchTimeLimitSecondsInteger) {
		this.searchTimeLimitSecondsInteger = searchTimeLimitSecondsInteger;
	}
	public Integer getConnectionTimeoutSeconds() {
		return connectionTimeoutSeconds;
	}
	public void setConnectionTimeoutSeconds(Integer connectionTimeoutSeconds) {
		this.connectionTimeoutSeconds = connectionTimeoutSeconds;
	}
	public TreeMap<String, String> getInitialContextEnvironment() {
		return initialContextEnvironment;
	}
	public void setInitialContextEnvironment(TreeMap<String, String> initialContextEnvironment) {
		this.initialContextEnvironment = initialContextEnvironment;
	}

	public Integer getChangedMembers() {
		return changedMembers;
	}

	public void setChangedMembers(Integer changedMembers) {
		this.changedMembers = changedMembers;
	}

	public String getDefaultUserName() {
		return defaultUserName;
	}

	public void setDefaultUserName(String defaultUserName) {
		this.defaultUserName = defaultUserName;
	}

	public String getDefaultUserPasswordEncr() {
		return defaultUserPasswordEncr;
	}

	public void setDefaultUserPasswordEncr(String defaultUserPasswordEncr) {
		this.defaultUserPasswordEncr = defaultUserPasswordEncr;
	}



}
