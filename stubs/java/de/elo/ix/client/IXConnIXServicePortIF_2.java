// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import byps.RemoteException;

/**
 * The index server's service interface: the calls the plug-in makes through IXConnection.ix().
 * Object ids are decimal ids, "(guid)", "OKEY:KEY=value" or "FSPATH[(guid)]:/a/b".
 */
public interface IXConnIXServicePortIF_2 {
    /**
     * The stub declares only these calls, while the public index server interface has many more,
     * such as findFirstTasks, so other calls do not compile against it.
     */
    Sord checkoutSord(String objId, SordZ sordZ, LockZ lockZ) throws RemoteException;

    EditInfo checkoutSord(String objId, EditInfoZ editInfoZ, LockZ lockZ) throws RemoteException;

    int checkinSord(Sord sord, SordZ sordZ, LockZ lockZ) throws RemoteException;

    Sord createSord(String parentId, String maskId, SordZ sordZ) throws RemoteException;

    void deleteSord(String parentId, String objId, LockZ lockZ, DeleteOptions options) throws RemoteException;

    void refSord(String oldParentId, String newParentId, String objId, int manSortIdx) throws RemoteException;

    FindResult findFirstSords(FindInfo findInfo, int max, SordZ sordZ) throws RemoteException;

    FindResult findNextSords(String searchId, int startIdx, int max, SordZ sordZ) throws RemoteException;

    void findClose(String searchId) throws RemoteException;

    UserInfo checkoutUser(String userId, CheckoutUsersZ mode, LockZ lockZ) throws RemoteException;

    UserInfo[] checkoutUsers(String[] userIds, CheckoutUsersZ mode, LockZ lockZ) throws RemoteException;

    int checkinUser(UserInfo user, CheckinUsersZ mode, LockZ lockZ) throws RemoteException;

    UserInfo createUser(String userName) throws RemoteException;

    DocMask checkoutDocMask(String maskId, DocMaskZ docMaskZ, LockZ lockZ) throws RemoteException;

    KeywordsDynamicResult checkoutKeywordsDynamic(KeywordsDynamicInfo info) throws RemoteException;

    int startWorkFlow(String templateName, String flowName, String objId) throws RemoteException;

    WFDiagram checkoutWorkFlow(String flowId, WFTypeZ type, WFDiagramZ diagramZ, LockZ lockZ) throws RemoteException;

    void checkinWorkFlow(WFDiagram diagram, WFDiagramZ diagramZ, LockZ lockZ) throws RemoteException;

    void takeWorkFlowNode(int flowId, int nodeId, String userId, int flags, LockZ lockZ) throws RemoteException;

    WFEditNode beginEditWorkFlowNode(int flowId, int nodeId, LockZ lockZ) throws RemoteException;

    WFEditNode beginForwardWorkflowNode(int flowId, int nodeId, String options, LockZ lockZ) throws RemoteException;

    void forwardWorkflowNode(int flowId, int nodeId, ForwardWorkflowNodeInfo info, LockZ lockZ) throws RemoteException;

    void delegateWorkFlowNode(WFDelegateNodeInfo info, LockZ lockZ) throws RemoteException;

    int terminateWorkFlow(String flowId, LockZ lockZ) throws RemoteException;

    Note createNote(String objId) throws RemoteException;

    void checkinNotes(String objId, Note[] notes, NoteZ noteZ, LockZ lockZ) throws RemoteException;

    MapData checkoutMap(String domainName, String id, String[] keys, LockZ lockZ) throws RemoteException;

    void checkinMap(String domainName, String id, int objId, KeyValue[] items, LockZ lockZ) throws RemoteException;

    CombineAclResult combineAcl(AclItem[] aclItems1, AclItem[] aclItems2, CombineAclOptions options) throws RemoteException;

    StoreInfo[] checkoutStorage(String storeName, LockZ lockZ) throws RemoteException;
}
