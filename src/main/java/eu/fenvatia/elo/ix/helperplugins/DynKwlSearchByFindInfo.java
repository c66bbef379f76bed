/*
 * Serves a dynamic keyword list whose rows come from an index-server search described by the
 * settings' find info. open narrows that search with the group's current value and with selected
 * keys of the sord being edited. It then fetches one batch of up to maxResults lean sords and
 * closes the search again, so rows come only from that batch. hasMoreRows and getNextRow walk the
 * batch through the shared rowIndex cursor, and each hit becomes one string per configured key
 * name.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.plugin.DynamicKeywordEvents;

import eu.fenvatia.elo.ix.helperplugins.structures.DynKwlSearchSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DynKwlSearchByFindInfo implements DynamicKeywordEvents
{
  private DynKwlSearchSettings settings = null;
  private FindResult findResult = null;
  private String message = null;
  private String title;
  private Activator activator = null;
  private IXConnection ixConn = null;
  /**
   * Cursor into findResult's sords; getNextRow advances it by one per row and hasMoreRows compares
   * it with the array length.
   */
  private int rowIndex = 0;
  /**
   * Set once findFirstSords has returned, so close calls findClose only for a started search, and
   * only once.
   */
  private boolean isFindOpen = false;


  public DynKwlSearchByFindInfo(DynKwlSearchSettings settings, Activator activator)
  {
    this.settings = settings;
    this.activator = activator;
    // May be null or empty here; open then falls back to the find-by-index mask id and finally to
    // the literal "title".
    this.title = this.settings.getTitle();
  }


  @Override
  public void open(IXServerEventsContext ec, Sord sord, String groupName)
      throws RemoteException
  {
    int maxResults = 200;

    if (settings.getMaxResults() != null)
      maxResults = settings.getMaxResults().intValue();
    ixConn = activator.getIxConnect(ec);
    if (settings.getFindInfo() == null)
      throw new RemoteException("findInfo is empty");
    FindByIndex fbi = settings.getFindInfo().getFindByIndex();

    // Only the first key named like the group (case-insensitive) is used, and only its first
    // value.
    if (sord.getObjKeys() != null)
      for (ObjKey objKey : sord.getObjKeys())
        if (objKey.getName().equalsIgnoreCase(groupName))
        {
          if (objKey.getData() != null && objKey.getData().length > 0)
          {
              String keyValue = objKey.getData()[0];
              // Strips a trailing " (id)" suffix like the one getNextRow adds for
              // Sord.nameWithObjId: in "Order 4711 (123)" the last "(" is at index 11, so
              // substring(0, 10) gives "Order 4711".
              if(keyValue.contains("(") && keyValue.contains(")"))
                keyValue = keyValue.substring(0,Math.max(keyValue.lastIndexOf("(")-1, 0));
            fbi.setName(keyValue);
          }
          break;
        }

    // Keeps any keys already on the find-by-index and adds each key of the edited sord whose name
    // matches a filter key name; the break adds a sord key only once even if several filter names
    // match it.
    if(settings.getFilterKeyNames().length>0)
    {
      ArrayList<ObjKey> keys = new ArrayList<ObjKey>();
      if(fbi.getObjKeys() != null)
        keys.addAll(Arrays.asList(fbi.getObjKeys()));
      for (ObjKey objKey : sord.getObjKeys())
        {
          for (String fkn : settings.getFilterKeyNames())
            if (objKey.getName().equalsIgnoreCase(fkn))
            {
              keys.add(objKey);
              break;
            }
        }
      fbi.setObjKeys(keys.toArray(new ObjKey[0]));
    }

    findResult = ixConn.ix().findFirstSords(settings.getFindInfo(), maxResults, SordC.mbLean);
    isFindOpen = true;

    if (title == null || title.length()==0)
      title = fbi.getMaskId();
    if (title == null || title.length()==0)
      title = "title";

    // Releases the search on the server; the fetched sords stay in findResult for the row calls.
    this.close();
  }


  @Override
  public void openMap(IXServerEventsContext ec, Map<String,String> data, String groupName)
      throws RemoteException
  {
    // Only obtains the connection; no search runs here, so rows exist only if open ran earlier on
    // this instance.
    ixConn = activator.getIxConnect(ec);
  }

  @Override
  public void close() throws RemoteException
  {
    if (isFindOpen)
    {
      ixConn.ix().findClose(findResult.getSearchId());
      isFindOpen = false;
    }
  }

  @Override
  public boolean hasMoreRows() throws RemoteException
  {
    boolean ret = false;
    if (findResult != null && findResult.getSords() != null
        && findResult.getSords().length > rowIndex)
      ret = true;
    return ret;
  }

  @Override
  public List<String> getNextRow() throws RemoteException
  {
    // The index is not checked here; callers ask hasMoreRows first.
    Sord sord = findResult.getSords()[rowIndex];
    ArrayList<String> ret = new ArrayList<String>();
    for (String keyName : settings.getKeyNames())
    {
      // "ObjKey.CUSTOMER" takes the first value of that index field; "Sord.name" is turned into a
      // call of getName on the hit.
      String[] parts = keyName.split(Pattern.quote("."));
      String val = "";
      // Any failure, such as no part after the dot, no matching getter or a non-String result, is
      // swallowed and leaves "" so each row keeps one entry per key name.
      try
      {
        if (parts[0].equalsIgnoreCase("ObjKey"))
        {
          for (ObjKey objKey : sord.getObjKeys())
            if (objKey.getName().equalsIgnoreCase(parts[1]))
            {
              if (objKey.getData() != null && objKey.getData().length > 0)
                val = objKey.getData()[0];
              break;
            }
        } else if (parts[0].equalsIgnoreCase("Sord"))
        {
          String memberName = parts[1];
          boolean appendId = false;
          if(memberName.equalsIgnoreCase("nameWithObjId"))
          {
            memberName = "name";
            appendId = true;
          }
          memberName = memberName.substring(0, 1).toUpperCase() + memberName.substring(1);
          Method mtd = sord.getClass().getMethod("get" + memberName);
          val = (String) mtd.invoke(sord);
          if(appendId)
            val += " ("+sord.getId()+")";
        }
      } catch (Exception e)
      {
      }
      ret.add(val);
    }
    rowIndex++;
    return ret;
  }

  @Override
  public List<String> getHeader() throws RemoteException
  {
    return Arrays.asList(settings.getHeaderNames());
  }

  @Override
  public List<String> getKeyNames() throws RemoteException
  {
    // Configured, non-empty result key names take precedence, while row values are still built
    // from the settings' key names.
    if(settings.getResultKeyNames()!=null && settings.getResultKeyNames().length>0)
      return Arrays.asList(settings.getResultKeyNames());  
    
    return Arrays.asList(settings.getKeyNames());
  }

  @Override
  public String getMessage() throws RemoteException
  {
    if (message != null)
      return message;
    return "";
  }

  @Override
  public String getTitle() throws RemoteException
  {
    return title;
  }

  @Override
  public List<Map<String, String>> getColumnProperties() throws RemoteException
  {
    // One empty property map per key name keeps the list as long as the column count.
    ArrayList<Map<String, String>> ret = new ArrayList<Map<String, String>>();
    for(String keyName : settings.getKeyNames())
    {
      ret.add(new HashMap<String,String>());
    }
    return ret;
  }
}
