/*
 * Renames a user list locally and spreads the rename to peers through ProliferateItem. The
 * constructor stores list type, owner, old name and new name as string properties, so they survive
 * encoding into a retry task. runLocal rebuilds a UserList from them and renames it.
 */
package mellevex.dotcom.proliferate;

import mellevex.actions.UserList;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

public class ProliferateUserListRename extends ProliferateItem
{
	private static final long serialVersionUID = 1L;
	private static final String LISTTYPE = "listType";
	private static final String LISTOWNER = "listOwner";
	private static final String OLDNAME = "oldName"; 
	private static final String NEWNAME = "newName"; 
	
	/** For a retry task (ProliferateTask), which sets the parameters afterwards. */
	public ProliferateUserListRename()
	{
	}

	public	ProliferateUserListRename(UserList l, String newName)
	{
		m_params.setProperty(LISTTYPE, "" + l.getListType());
		m_params.setProperty(LISTOWNER, l.getUser());
		m_params.setProperty(OLDNAME, l.getListName());
		m_params.setProperty(NEWNAME, newName);
	}
			
	/** Returns the device types of devices to call through with the RMI operation. */
	public String getDevTypesToCall()
	{
		// 'P' and 'C' make proliferateOnly send to the parent and to the children; 'B' is not
		// tested there.
		return "PCB";
	}
	
	@Override
	public int prepareForSending()
	{
		return 0;
	}
	
	public Exception m_error;
	
	@Override
	public int runLocal()
	{
		// Parsed outside the try, so a missing or non-numeric type throws instead of returning 1.
		int listType = Integer.parseInt(m_params.getProperty(LISTTYPE));
		String listOwner = m_params.getProperty(LISTOWNER);
		String oldName = m_params.getProperty(OLDNAME);
		String newName = m_params.getProperty(NEWNAME);
		UserList l = new UserList();
		l.setListType(listType);
		l.setUser(listOwner);
		l.setList(oldName);
		try {
			l.rename(newName, IMSession.getSession());
			return 0;
		} catch (Exception e) {
			// The failure is kept in m_error, and returning 1 makes run skip proliferation.
			m_error = e;
			Helper.defaultCatch(e);
			return 1;
		}
	}
}
