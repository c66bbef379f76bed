package eu.fenvatia.net.ldap;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LDAPConnection
{
	private static Logger logger = LoggerFactory.getLogger(LDAPConnection.class);

	protected String groupClassName = "posixGroup";
	protected String userClassName = "posixAccount";
	
	protected Class ldapUserClass = LDAPUser.class;
	
	protected void checkNamingContext()
	{
		if(LDAPTools.isEmptyString(namingContext))
			namingContext = getDefaultNamingContext();		
	}
	
	public void collectObjects(LDAPFilter ldapFilter, LDAPObjectCache cache) throws Exception
	{
		internalCollect(ldapFilter, cache);		
	}

	public LDAPObject getSingleObject(LDAPFilter ldapFilter) throws NamingException
	{
		return internalCollect(ldapFilter, null);
	}
	
	private LDAPObject internalCollect(LDAPFilter ldapFilter, LDAPObjectCache cache) throws NamingException
	{
		DirContext ctx = null;
		LDAPObject ret = null;
		try
		{
			// Get a connection...
			ctx = getLDAPContext();

			if(ldapFilter.getType()==FilterType.DistinguishedName)
			{
				Attributes attributes = ctx.getAttributes(ldapFilter.getFilterString(), new String[] { "objectClass" });
				ret = internalCollectObject(ldapFilter.getFilterString(), attributes, cache, ctx, ldapFilter);
			}
			else if(ldapFilter.getType()==FilterType.SearchString)
			{
				// Collect objects...
				// Create the search controls other search settings...
				SearchControls searchControls = new SearchControls();
				int scope = SearchControls.ONELEVEL_SCOPE;

				String searchBase = ldapFilter.getSearchBase();
				if(LDAPTools.isEmptyString(searchBase))
				{
					// Searchbase not set --> get default context...
					checkNamingContext();
					searchBase = namingContext;
				}

				if(ldapFilter.isSubTree()) scope = SearchControls.SUBTREE_SCOPE;

				// Specify the search scope
				searchControls.setReturningAttributes(new String[] { "objectClass" });
				searchControls.setSearchScope(scope);

				if(cache==null)
				{
					// collect only single object...
					searchControls.setCountLimit(1);
				}

				NamingEnumeration resultEnum = ctx.search(searchBase, ldapFilter.getFilterString(), searchControls);
				while(resultEnum.hasMore())
				{
					SearchResult sr = (SearchResult) resultEnum.next();
					Attributes attributes = sr.getAttributes();

					ret = internalCollectObject(sr.getNameInNamespace(), attributes, cache, ctx, ldapFilter);
					if(cache==null)
						break;
				}
				resultEnum.close();
			}
		}
		finally
		{
			if(ctx!=null)
				ctx.close();
		}
		return ret;
	}
	
	private LDAPObject internalCollectObject(String dn, Attributes attributes, LDAPObjectCache cache, DirContext ctx, LDAPFilter ldapFilter) throws NamingException
	{
		LDAPObject ret = null;
		
		if(cache==null || !cache.containsKey(dn))
		{
			Attribute attrObjectClass = attributes.get("objectClass");
			for(int i=0;i<attrObjectClass.size();i++)
			{
				String className = (String)attrObjectClass.get(i);
				if(className.compareToIgnoreCase(userClassName)==0)
				{
					ret = internalCollectUser(dn, ctx);
				}
				else if(className.compareToIgnoreCase(groupClassName)==0)
				{
					ret = internalCollectGroup(dn, ctx, cache, ldapFilter);
				}
				
				if(ret!=null)
					break;
			}
			
			if(cache!=null)
				cache.put(dn, ret);
		}
		else
		{
			ret = cache.get(dn);
		}
		return ret;
	}

	private LDAPUser internalCollectUser(String dn, DirContext ctx) throws NamingException
	{
		Attributes attributes = ctx.getAttributes(dn, new String[] { "cn", "description", "uid", "displayName", "gidNumber", "sn", "givenName", "mail" });
		
		return internalCollectUser(dn, ctx, attributes);
	}
	
	private LDAPUser internalCollectUser(String dn, DirContext ctx, Attributes attributes) throws NamingException
	{
		LDAPUser user = null;
		
		try
		{
			user = (LDAPUser)ldapUserClass.newInstance();
		}
		catch(Exception ex)
		{
			throw new NamingException(ex.getMessage());
		}
		
		logger.info("Collecting user " + dn + "...");
		
		NamingEnumeration enumAttr = attributes.getAll();
		
		user.setDistinguishedName(dn);
		while(enumAttr.hasMore())
		{
			Attribute attr = (Attribute)enumAttr.next();
			String name = attr.getID();
			String value = "";
			
			if(attr.size()>0) value = attr.get().toString();
			if(name.compareToIgnoreCase("cn")==0)
			{
				user.setCommonName(value);
			}
			else if(name.compareToIgnoreCase("uid")==0)
			{
				user.setUid(value);
			}
			else if(name.compareToIgnoreCase("displayName")==0)
			{
				user.setDisplayName(value);
			}
			else if(name.compareToIgnoreCase("gidNumber")==0)
			{
				user.setGidNumber(Integer.parseInt(value));
			}
			
			if(value.length()>0)
				user.getAttributes().put(name, value);
		}
		enumAttr.close();
		
		return user;		
	}
	
	private LDAPGroup internalCollectGroup(String dn, DirContext ctx, LDAPObjectCache cache, LDAPFilter filter) throws NamingException
	{
		LDAPGroup group = new LDAPGroup();
		if(cache==null)	// single object: its members go to a cache of their own
			cache = new LDAPObjectCache();
		
		logger.info("Collecting group " + dn + "..."); 
		Attributes attributes = ctx.getAttributes(dn, new String[] { "cn", "description", "gidNumber", "sambaGroupType", "memberUid", "member" });
		
		NamingEnumeration enumAttr = attributes.getAll();
		
		group.setDistinguishedName(dn);
		while(enumAttr.hasMore())
		{
			Attribute attr = (Attribute)enumAttr.next();
			String name = attr.getID();
			String value = "";
			
			if(attr.size()>0) value = attr.get().toString();
			if(value.length()>0) group.getAttributes().put(name, value);
			
			if(name.compareToIgnoreCase("cn")==0)
			{
				group.setCommonName(value);
			}
			else if(name.compareToIgnoreCase("gidNumber")==0)
			{
				group.setGid(value);
			}
			else if(name.compareToIgnoreCase("memberUid")==0 || name.compareToIgnoreCase("member")==0)
			{
				NamingEnumeration enumValues = attr.getAll();
				while(enumValues.hasMore())
				{
					String uid = (String)enumValues.next();
					LDAPUser user = null;
					Attributes attributesUser = null;
					
					String userDN = null;
					
					if(LDAPTools.isDistinguishedName(uid))
					{
						if(cache.containsKey(uid))
						{
							user = (LDAPUser)cache.get(uid);
						}
						else
						{
							attributesUser = ctx.getAttributes(uid);
						}
						userDN = uid;						
					}
					else if(filter.getGroupRecursionLevels()>0)
					{
						// Map UID to DN
						String filterString = "(&(uid=" + escapeFilterValue(uid) + ")(objectClass=sambaSamAccount))";
						
						// Serach in cache for distinguished name...
						userDN = (String)cache.getSearchKeyDNLookup().get(filterString);
						if(userDN==null || !cache.containsKey(userDN))	// not in cache... map name to DN
						{
							checkNamingContext();
							SearchControls searchControls = new SearchControls();
							searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
							NamingEnumeration resultEnum = ctx.search (namingContext, filterString, searchControls);
							
							if(resultEnum.hasMore())
							{
								SearchResult sr = (SearchResult) resultEnum.next();
								attributesUser = sr.getAttributes();
								userDN = sr.getNameInNamespace();
							}
							resultEnum.close();
							
							// Bild searchkey -> DN
							cache.getSearchKeyDNLookup().put(filterString, userDN);
						}
						else
						{
							user = (LDAPUser)cache.get(userDN);
						}						
					}
					
					if(user==null && userDN!=null) // User Uid, but not in cache..
					{
						user = internalCollectUser(userDN, ctx, attributesUser);
						cache.put(userDN, user);						
					}
					
					if(user!=null)	// User uid or distinguished name... 
						group.getGroupMembers().add(user.getUid());
					else			// User uid or distinghuished name, but user not found in ldap context... add the original uid as user uid
						group.getGroupMembers().add(uid);
				}			
			}
		}
		return group;
	}

	// Escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeFilterValue(String value)
	{
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void internalCollectGroupMembers(LDAPGroup group)
	{

	}
	
	public abstract String getDefaultNamingContext();
	public abstract String[] getNamingContexts();
	
	protected DirContext getLDAPContext() throws NamingException
	{
		Hashtable env = new Hashtable();
	    env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
	    env.put(Context.PROVIDER_URL, getLdapURL());

	    if(securityProtocol!=null && securityProtocol.length()>0)
	    {
	    	if(securityProtocol.compareToIgnoreCase(SECPROTO_AUTO)==0)
		    {
		    	if(getLdapURL().indexOf(":636")!=-1)
		    		env.put(Context.SECURITY_PROTOCOL, SECPROTO_SSL);
		    }
		    else
		    {
		    	env.put(Context.SECURITY_PROTOCOL, securityProtocol);		    	
		    }
	    }
	    
		if(getUserName()!=null && getUserName().length()>0)
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
		    env.put(Context.SECURITY_PRINCIPAL, getUserName());
		    env.put(Context.SECURITY_CREDENTIALS, getPassword());
		}
		else
		{
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		
		return new InitialDirContext(env);
	}	
	
	public String[] getNamingContexts(String contextName)
	{
		ArrayList alItems = new ArrayList();
		
		DirContext ctx = null;
		try
		{
			// Get a connection...
			ctx = getLDAPContext();

			SearchControls searchControls = new SearchControls();
			searchControls.setReturningAttributes(new String[] { contextName });
			searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
			NamingEnumeration resultEnum = ctx.search ("", "(objectClass=*)", searchControls);
			if(resultEnum.hasMore())
			{
				SearchResult sr = (SearchResult) resultEnum.next();
				Attributes attributes = sr.getAttributes();
				Attribute attr = attributes.get(contextName);
				if(attr!=null)
					alItems.add((String)attr.get());
			}			
		}
		catch(Exception ex)
		{
			throw new IllegalStateException("Cannot read the naming contexts of " + getLdapURL(), ex);
		}
		finally
		{
			if(ctx!=null)
			{
				try
				{
					ctx.close();	    		
				}
				catch(NamingException nex)
				{
					nex.toString();
				}
			}
		}
		return (String[])alItems.toArray(new String[0]);
	}	
	
	public void poll() throws NamingException
	{
		DirContext ctx = null;
		try
		{
			// Get a connection...
			ctx = getLDAPContext();
		}
		finally
		{
			if(ctx!=null)
				ctx.close();
		}		
	}
	
	protected String namingContext = null;
	protected String userName = null;
	protected String password = null;
	protected String ldapURL = null;
	
	private String securityProtocol = SECPROTO_AUTO;
	private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	public static final String SECPROTO_AUTO = "auto";
	public static final String SECPROTO_SSL = "ssl";
	public static final String SECPROTO_NONE = "";
	
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public String getLdapURL()
	{
		return ldapURL;
	}
	public void setLdapURL(String ldapURL)
	{
		this.ldapURL = ldapURL;
	}
	public String getNamingContext()
	{
		return namingContext;
	}
	public void setNamingContext(String namingContext)
	{
		this.namingContext = namingContext;
	}
	public String getSecurityProtocol()
	{
		return securityProtocol;
	}
	public void setSecurityProtocol(String securityProtocol)
	{
		this.securityProtocol = securityProtocol;
	}
		
}
