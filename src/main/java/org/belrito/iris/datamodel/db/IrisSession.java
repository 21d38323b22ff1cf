package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;

import j.b.a.j.a;

import java.util.Map;

/**
 * Session manages all identity scopes for all DAOs.
 */
public class IrisSession extends j.b.a.c_2 {
    /**
     * There is one config per DAO, sixteen in total, matching the DAOs registered in
     * IrisDaoMaster.
     */
    private final a favoriteDaoConfig;
    private final a messageDaoConfig;
    private final a contactDaoConfig;
    private final a contactDetailsDaoConfig;
    private final a contactNumberDaoConfig;
    private final a contactAddressDaoConfig;
    private final a vcardDaoConfig;
    private final a groupDaoConfig;
    private final a groupMemberDaoConfig;
    private final a groupMsgMemberDaoConfig;
    private final a locationDaoConfig;
    private final a ucaasSubscriberDaoConfig;
    private final a ucaasPstnAccessNumberDaoConfig;
    private final a mucInfoDaoConfig;
    private final a avatarDaoConfig;
    private final a callLogDaoConfig;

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
     * return null, and the clone() call then throws NullPointerException. f(type) is applied to
     * each clone, not to the object held in the map.
     */
    public IrisSession(org.greenrobot.greendao.database.a db, j.b.a.i.d_2 type, Map<Class<? extends j.b.a.a<?, ?>>, j.b.a.j.a> daoConfigMap) {
        super(db);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.f(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.f(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.f(type);

        contactDetailsDaoConfig = daoConfigMap.get(ContactDetailsDao.class).clone();
        contactDetailsDaoConfig.f(type);

        contactNumberDaoConfig = daoConfigMap.get(ContactNumberDao.class).clone();
        contactNumberDaoConfig.f(type);

        contactAddressDaoConfig = daoConfigMap.get(ContactAddressDao.class).clone();
        contactAddressDaoConfig.f(type);

        vcardDaoConfig = daoConfigMap.get(VCardDao.class).clone();
        vcardDaoConfig.f(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.f(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.f(type);

        groupMsgMemberDaoConfig = daoConfigMap.get(GroupMsgMemberDao.class).clone();
        groupMsgMemberDaoConfig.f(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.f(type);

        ucaasSubscriberDaoConfig = daoConfigMap.get(UCaaSSubscriberDetailsDao.class).clone();
        ucaasSubscriberDaoConfig.f(type);

        ucaasPstnAccessNumberDaoConfig = daoConfigMap.get(UCaaSPstnAccessNumberDao.class).clone();
        ucaasPstnAccessNumberDaoConfig.f(type);

        mucInfoDaoConfig = daoConfigMap.get(MUCInfoDao.class).clone();
        mucInfoDaoConfig.f(type);

        avatarDaoConfig = daoConfigMap.get(AvatarDao.class).clone();
        avatarDaoConfig.f(type);

        callLogDaoConfig = daoConfigMap.get(CallLogDao.class).clone();
        callLogDaoConfig.f(type);

        // All DAOs are built only after every config is prepared, and each one receives this
        // session.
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

        // This pairs each entity class with its DAO, and the names do not always match.
        // ContactCommunication goes to ContactNumberDao, UCaaSSubscriberEntity to
        // UCaaSSubscriberDetailsDao, and PstnAccessNumberEntity to UCaaSPstnAccessNumberDao.
        d(FavoriteBean.class, favoriteDao);
        d(MessageBean.class, messageDao);
        d(Contact2.class, contactDao);
        d(ContactDetails.class, contactDetailsDao);
        d(ContactCommunication.class, contactNumberDao);
        d(ContactAddress.class, contactAddressDao);
        d(VCardBean.class, vcardDao);
        d(GroupEntity.class, groupDao);
        d(GroupMemberEntity.class, groupMemberDao);
        d(GroupMsgMemberEntity.class, groupMsgMemberDao);
        d(LocationEntity.class, locationDao);
        d(UCaaSSubscriberEntity.class, ucaasSubscriberDao);
        d(PstnAccessNumberEntity.class, ucaasPstnAccessNumberDao);
        d(MUCInfo.class, mucInfoDao);
        d(AvatarEntity.class, avatarDao);
        d(CallLogEntity.class, callLogDao);
    }

    /**
     * This calls b() on every config built in the constructor. A DAO added to the session needs
     * its config listed here too.
     */
    public void clearAllCaches() {
        favoriteDaoConfig.b();
        messageDaoConfig.b();
        contactDaoConfig.b();
        contactDetailsDaoConfig.b();
        contactNumberDaoConfig.b();
        contactAddressDaoConfig.b();
        vcardDaoConfig.b();
        groupDaoConfig.b();
        groupMemberDaoConfig.b();
        groupMsgMemberDaoConfig.b();
        locationDaoConfig.b();
        ucaasSubscriberDaoConfig.b();
        ucaasPstnAccessNumberDaoConfig.b();
        mucInfoDaoConfig.b();
        avatarDaoConfig.b();
        callLogDaoConfig.b();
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

    public GroupDao getGroupDao() {
        return groupDao;
    }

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

    public UCaaSPstnAccessNumberDao getUcaasPstnAccessNumberDao() {
        return ucaasPstnAccessNumberDao;
    }

    /**
     * The getter name differs from the field name, ucaasSubscriberDao.
     */
    public UCaaSSubscriberDetailsDao getUcaasSubscriberDetailsDao() {
        return ucaasSubscriberDao;
    }

    public VCardDao getVCardDao() {
        return vcardDao;
    }

}
