/*
 * Gives one unit of database work its own copy of each DAO configuration and one DAO of each kind,
 * all over the same Database. The constructor clones every DaoConfig that IrisDaoMaster registered
 * and gives each clone an identity scope of the requested type. It then builds the DAOs on those
 * clones with this session as owner and maps each entity class to its DAO. Entities such as
 * GroupEntity and UCaaSSubscriberEntity reach the DAOs through the getters here after attach.
 * clearAllCaches empties every identity scope this session owns.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session manages all identity scopes for all DAOs.
 */
public class IrisSession extends AbstractDaoSession {
    /**
     * One clone per DAO, holding this session's own identity scopes, so entities cached in this
     * session are kept apart from those of other sessions.
     */
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig contactDetailsDaoConfig;
    private final DaoConfig contactNumberDaoConfig;
    private final DaoConfig contactAddressDaoConfig;
    private final DaoConfig vcardDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupMemberDaoConfig;
    private final DaoConfig groupMsgMemberDaoConfig;
    private final DaoConfig locationDaoConfig;
    private final DaoConfig ucaasSubscriberDaoConfig;
    private final DaoConfig ucaasPstnAccessNumberDaoConfig;
    private final DaoConfig mucInfoDaoConfig;
    private final DaoConfig avatarDaoConfig;
    private final DaoConfig callLogDaoConfig;

    /**
     * Final and created once in the constructor, so each getter returns the same DAO for the whole
     * life of the session.
     */
    private final FavoriteDao favoriteDao;
    private final MessageDao messageDao;
    private final ContactDao contactDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactNumberDao contactNumberDao;
    private final ContactAddressDao contactAddressDao;
    private final VCardDao vcardDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMsgMemberDao groupMsgMemberDao;
    private final LocationDao locationDao;
    private final UCaaSSubscriberDetailsDao ucaasSubscriberDao;
    private final UCaaSPstnAccessNumberDao ucaasPstnAccessNumberDao;
    private final MUCInfoDao mucInfoDao;
    private final AvatarDao avatarDao;
    private final CallLogDao callLogDao;

    /**
     * daoConfigMap must hold an entry for every DAO class named below. A missing entry makes get()
     * return null, and the clone() call then throws NullPointerException. initIdentityScope(type) is applied to
     * each clone, not to the object held in the map.
     */
    public IrisSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        // Stores the database that every DAO of this session runs on.
        super(db);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        // With IdentityScopeType.Session, loading the same key twice returns the same object until
        // the scope is cleared. With None, no entity objects are cached.
        favoriteDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        contactDetailsDaoConfig = daoConfigMap.get(ContactDetailsDao.class).clone();
        contactDetailsDaoConfig.initIdentityScope(type);

        contactNumberDaoConfig = daoConfigMap.get(ContactNumberDao.class).clone();
        contactNumberDaoConfig.initIdentityScope(type);

        contactAddressDaoConfig = daoConfigMap.get(ContactAddressDao.class).clone();
        contactAddressDaoConfig.initIdentityScope(type);

        vcardDaoConfig = daoConfigMap.get(VCardDao.class).clone();
        vcardDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);

        groupMsgMemberDaoConfig = daoConfigMap.get(GroupMsgMemberDao.class).clone();
        groupMsgMemberDaoConfig.initIdentityScope(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.initIdentityScope(type);

        ucaasSubscriberDaoConfig = daoConfigMap.get(UCaaSSubscriberDetailsDao.class).clone();
        ucaasSubscriberDaoConfig.initIdentityScope(type);

        ucaasPstnAccessNumberDaoConfig = daoConfigMap.get(UCaaSPstnAccessNumberDao.class).clone();
        ucaasPstnAccessNumberDaoConfig.initIdentityScope(type);

        mucInfoDaoConfig = daoConfigMap.get(MUCInfoDao.class).clone();
        mucInfoDaoConfig.initIdentityScope(type);

        avatarDaoConfig = daoConfigMap.get(AvatarDao.class).clone();
        avatarDaoConfig.initIdentityScope(type);

        callLogDaoConfig = daoConfigMap.get(CallLogDao.class).clone();
        callLogDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs exist; each DAO gets its own clone and this
        // session as its owner.
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        contactDetailsDao = new ContactDetailsDao(contactDetailsDaoConfig, this);
        contactNumberDao = new ContactNumberDao(contactNumberDaoConfig, this);
        contactAddressDao = new ContactAddressDao(contactAddressDaoConfig, this);
        vcardDao = new VCardDao(vcardDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        groupMsgMemberDao = new GroupMsgMemberDao(groupMsgMemberDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);
        ucaasSubscriberDao = new UCaaSSubscriberDetailsDao(ucaasSubscriberDaoConfig, this);
        ucaasPstnAccessNumberDao = new UCaaSPstnAccessNumberDao(ucaasPstnAccessNumberDaoConfig, this);
        mucInfoDao = new MUCInfoDao(mucInfoDaoConfig, this);
        avatarDao = new AvatarDao(avatarDaoConfig, this);
        callLogDao = new CallLogDao(callLogDaoConfig, this);

        // Keys are entity classes, not DAO classes: for example, ContactCommunication maps to
        // contactNumberDao and VCardBean to vcardDao. AbstractDaoSession's generic insert, update,
        // delete and load find the DAO by the entity's class, so an entity type missing here
        // cannot go through them.
        registerDao(FavoriteBean.class, favoriteDao);
        registerDao(MessageBean.class, messageDao);
        registerDao(Contact2.class, contactDao);
        registerDao(ContactDetails.class, contactDetailsDao);
        registerDao(ContactCommunication.class, contactNumberDao);
        registerDao(ContactAddress.class, contactAddressDao);
        registerDao(VCardBean.class, vcardDao);
        registerDao(GroupEntity.class, groupDao);
        registerDao(GroupMemberEntity.class, groupMemberDao);
        registerDao(GroupMsgMemberEntity.class, groupMsgMemberDao);
        registerDao(LocationEntity.class, locationDao);
        registerDao(UCaaSSubscriberEntity.class, ucaasSubscriberDao);
        registerDao(PstnAccessNumberEntity.class, ucaasPstnAccessNumberDao);
        registerDao(MUCInfo.class, mucInfoDao);
        registerDao(AvatarEntity.class, avatarDao);
        registerDao(CallLogEntity.class, callLogDao);
    }

    /**
     * This calls clearIdentityScope() on every config built in the constructor. A DAO added to the session needs
     * its config listed here too.
     */
    public void clearAllCaches() {
        // Clearing drops only cached entity objects. Database rows and entities already handed out
        // are unchanged, and the next load of a key builds a fresh object.
        favoriteDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        contactDaoConfig.clearIdentityScope();
        contactDetailsDaoConfig.clearIdentityScope();
        contactNumberDaoConfig.clearIdentityScope();
        contactAddressDaoConfig.clearIdentityScope();
        vcardDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        groupMemberDaoConfig.clearIdentityScope();
        groupMsgMemberDaoConfig.clearIdentityScope();
        locationDaoConfig.clearIdentityScope();
        ucaasSubscriberDaoConfig.clearIdentityScope();
        ucaasPstnAccessNumberDaoConfig.clearIdentityScope();
        mucInfoDaoConfig.clearIdentityScope();
        avatarDaoConfig.clearIdentityScope();
        callLogDaoConfig.clearIdentityScope();
    }

    public AvatarDao getAvatarDao() {
        return avatarDao;
    }

    public CallLogDao getCallLogDao() {
        return callLogDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    /**
     * GroupMemberEntity.getContact loads contacts through this DAO.
     */
    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactDetailsDao getContactDetailsDao() {
        return contactDetailsDao;
    }

    public ContactNumberDao getContactNumberDao() {
        return contactNumberDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    /**
     * GroupEntity.attach keeps this DAO for its attached check.
     */
    public GroupDao getGroupDao() {
        return groupDao;
    }

    /**
     * Used by GroupMemberEntity.attach, and by GroupEntity.getMembers to query members by group
     * id.
     */
    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMsgMemberDao getGroupMsgMemberDao() {
        return groupMsgMemberDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MUCInfoDao getMucInfoDao() {
        return mucInfoDao;
    }

    /**
     * UCaaSSubscriberEntity.getPstnAccessNumbers looks up its access numbers here by ucaasId.
     */
    public UCaaSPstnAccessNumberDao getUcaasPstnAccessNumberDao() {
        return ucaasPstnAccessNumberDao;
    }

    /**
     * Returns the field named ucaasSubscriberDao, which UCaaSSubscriberEntity.attach keeps for its
     * attached check.
     */
    public UCaaSSubscriberDetailsDao getUcaasSubscriberDetailsDao() {
        return ucaasSubscriberDao;
    }

    public VCardDao getVCardDao() {
        return vcardDao;
    }

}
