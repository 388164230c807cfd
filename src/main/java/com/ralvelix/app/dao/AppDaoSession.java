/*
 * Builds one session over the shared database. It clones each registered DAO config, gives the
 * clone an identity scope of the requested type and constructs the two DAOs on it, so entity
 * caches belong to this session rather than being shared with other sessions.
 */
package com.ralvelix.app.dao;

import com.ralvelix.app.entity.Upgrade;
import com.ralvelix.app.entity.VideoAmbaFile;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class AppDaoSession extends AbstractDaoSession {

    private final DaoConfig upgradeConfig;
    private final DaoConfig videoAmbaFileConfig;

    private final UpgradeDao upgradeDao;
    private final VideoAmbaFileDao videoAmbaFileDao;

    public AppDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the master's config and from
        // other sessions.
        upgradeConfig = daoConfigMap.get(UpgradeDao.class).clone();
        upgradeConfig.initIdentityScope(type);

        videoAmbaFileConfig = daoConfigMap.get(VideoAmbaFileDao.class).clone();
        videoAmbaFileConfig.initIdentityScope(type);

        upgradeDao = new UpgradeDao(upgradeConfig, this);
        videoAmbaFileDao = new VideoAmbaFileDao(videoAmbaFileConfig, this);

        registerDao(Upgrade.class, upgradeDao);
        registerDao(VideoAmbaFile.class, videoAmbaFileDao);
    }
    
    /**
     * Empties both entity caches so later loads re-read rows from the database instead of
     * returning cached objects.
     */
    public void clearIdentityScopes() {
        upgradeConfig.clearIdentityScope();
        videoAmbaFileConfig.clearIdentityScope();
    }

    public UpgradeDao getUpgradeDao() {
        return upgradeDao;
    }

    public VideoAmbaFileDao getVideoAmbaFileDao() {
        return videoAmbaFileDao;
    }

}
