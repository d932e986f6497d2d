/*
 * Stores and reads dictionary entries in the MY_DICT table, keyed by a category id and a key. Each
 * method opens its own session from the inherited session factory, binds named parameters that the
 * SQL refers to as #name#, runs one statement and closes the session. Any exception is rethrown as
 * ServiceException. Reads see only rows with ENABLED = 1. Delete clears that flag instead of
 * removing the row, and every write stamps LAST_WRITE_TIME so getLastWriteTime can report the
 * newest change for a category.
 */
package org.xx.armory.service.data.mysql;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Session;
import org.xx.armory.rpc.Transactional;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.data.DictItem;
import org.xx.armory.service.data.DictProvider;

/**
 * The MySQL dict data provider implementation.
 *
 */

public class MySqlDictProvider extends AbstractService implements DictProvider
{
    /** The max key size. */
    
    private static final int MAX_KEY_SIZE = 200;
    
    /** The max value size. */
    
    private static final int MAX_VALUE_SIZE = 2000;
    
    private Logger logger = LoggerFactory.getLogger(MySqlDictProvider.class);
    
    /**
     * Reads columns by position, so every SELECT that uses this mapper must list KEY, VALUE and
     * PARENT_KEY in that order; index 0 becomes the item key.
     */
    private static DictItem toDictItem(DbRow row)
    {
        Validators.notNull(row, "row");
        return new DictItem(
                row.getString(0),
                row.getString(1),
                row.getString(2));
    }
    
    @Override
    @Transactional(readOnly = false)
    public final void put(int categoryId, DictItem item)
    {
        // The session factory must have been set through setSessionFactory before any call; the
        // try-with-resources closes the session even when the statement fails.
        try (Session session = this.getSessionFactory().newSession()) {
            // The key is trimmed but keeps its case, the value and parent key go in as given, and
            // the new row always starts enabled with the current time as its last write time.
            session
                    .newParameter("category_id").setValue(categoryId).then()
                    .newParameter("key").setSize(MAX_KEY_SIZE)
                            .setValue(item.getKey().trim()).then()
                    .newParameter("value").setSize(MAX_VALUE_SIZE)
                            .setValue(item.getValue()).then()
                    .newParameter("parent_key").setSize(MAX_KEY_SIZE)
                            .setValue(item.getParentKey()).then()
                    .newParameter("last_write_time").setValue(new Date()).then()
                    .update(""
                            + "INSERT INTO MY_DICT (`CATEGORY_ID`, `KEY`, `VALUE`,\n"
                            + "`ENABLED`, PARENT_KEY, LAST_WRITE_TIME)\n"
                            + "VALUES (#category_id#, #key#, #value#,"
                            + " 1, #parent_key#, #last_write_time#)");
            return;
        }
        catch (Exception ex) {
            // Failures while opening the session, running the statement or closing the session all
            // reach the caller as ServiceException wrapping the cause.
            throw new ServiceException(ex);
        }
    }
    
    @Override
    @Transactional
    public final Optional<DictItem> get(int categoryId, String key)
    {
        try (Session session = this.getSessionFactory().newSession()) {
            // A null key is matched as an empty string; any other key is lowercased and trimmed
            // first, so " Abc " looks up "abc". Disabled rows never match.
            return session
                    .newParameter("category_id").setValue(categoryId).then()
                    .newParameter("key").setSize(MAX_KEY_SIZE)
                            .setValue(key == null ? "" : key.toLowerCase().trim()).then()
                    .querySingle(""
                            + "SELECT  `KEY`, `VALUE`, `PARENT_KEY` FROM MY_DICT\n"
                            + "WHERE CATEGORY_ID = #category_id#\n"
                            + "  AND `ENABLED` = 1\n"
                            + "AND `KEY` = #key#",
                            MySqlDictProvider::toDictItem);
        }
        catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }
    
    @Override
    @Transactional
    public final Collection<DictItem> getAll(int categoryId)
    {
        try (Session session = this.getSessionFactory().newSession()) {
            // Only enabled rows of the category are returned, sorted by key.
            return session
                    .newParameter("category_id").setValue(categoryId).then()
                    .query("SELECT  `KEY`, `VALUE`, `PARENT_KEY` FROM MY_DICT\n"
                            + "WHERE CATEGORY_ID = #category_id#\n"
                            + "  AND `ENABLED` = 1\n"
                            + "ORDER BY `KEY`",
                            MySqlDictProvider::toDictItem);
        }
        catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }
    
    @Override
    @Transactional(readOnly = false)
    public final void delete(int categoryId, String key)
    {
        try (Session session = this.getSessionFactory().newSession()) {
            // Soft delete: the row stays but its ENABLED flag becomes 0 and LAST_WRITE_TIME moves
            // forward, so get and getAll stop returning it while getLastWriteTime still changes.
            // The key is normalized as in get.
            session
                    .newParameter("category_id").setValue(categoryId).then()
                    .newParameter("key").setSize(MAX_KEY_SIZE)
                            .setValue(key == null ? "" : key.toLowerCase().trim()).then()
                    .newParameter("last_write_time").setValue(new Date()).then()
                    .update(""
                            + "UPDATE MY_DICT SET `ENABLED` = 0, LAST_WRITE_TIME = #last_write_time#\n"
                            + "WHERE CATEGORY_ID = #category_id#\n"
                            + "AND `KEY` = #key#");
            return;
        }
        catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }
    
    @Override
    @Transactional
    public final Date getLastWriteTime(int categoryId)
    {
        try (Session session = this.getSessionFactory().newSession()) {
            // MAX has no ENABLED filter, so disabled rows count too; when querySingle yields no
            // value, DateTimeUtils.minValue() is returned instead.
            return session
                    .newParameter("category_id").setValue(categoryId).then()
                    .querySingle(""
                            + "SELECT MAX(LAST_WRITE_TIME) FROM MY_DICT\n"
                            + "WHERE CATEGORY_ID = #category_id#\n",
                            Mapper::toDate)
                    .orElse(DateTimeUtils.minValue());
        }
        catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

}
