/*
 * Stores dictionary items per category in the MY_DICT table and reads them back, opening a new
 * database session for each call. Keys are trimmed and lowercased on every write and lookup, so
 * lookups ignore case. Rows are never physically removed: delete flags them disabled, and the read
 * methods see only enabled rows. getLastWriteTime reports the newest write in a category,
 * deletions included.
 */
package org.xx.armory.service.data.oracle;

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
 * 字典项提供者，Oracle实现。
 */
public class OracleDictProvider extends AbstractService implements DictProvider {

  /**
   * Sizes given to the string parameters: MAX_KEY_SIZE for key and parent_key, MAX_VALUE_SIZE for
   * value.
   */
  private static final int MAX_KEY_SIZE = 200;
  private static final int MAX_VALUE_SIZE = 2000;

  private Logger logger = LoggerFactory.getLogger(OracleDictProvider.class);

  /**
   * Maps a row from the select lists in get and getAll, which name KEY, VALUE and PARENT_KEY in
   * that order, by indexes 0, 1 and 2; reordering either select list breaks this mapping.
   */
  private static DictItem toDictItem(final DbRow row) {
    Validators.notNull(row, "row");
    return new DictItem(row.getString(0), row.getString(1), row.getString(2));
  }

  /**
   * Inserts a new enabled row. The key is trimmed and lowercased, as get and delete look it up.
   */
  @Override
  @Transactional(readOnly = false)
  public final void put(final int categoryId, final DictItem item) {
    // The try-with-resources closes the session even when the insert fails. No existing row is
    // checked first, and only the key is normalized: value and parent_key are stored exactly as
    // given.
    try (Session session = getSessionFactory().newSession()) {
      session
        .newParameter("category_id").setValue(categoryId).then()
        .newParameter("key").setSize(MAX_KEY_SIZE).setValue(item.getKey().trim().toLowerCase()).then() // 不区分大小写
        .newParameter("value").setSize(MAX_VALUE_SIZE).setValue(item.getValue()).then()
        .newParameter("parent_key").setSize(MAX_KEY_SIZE).setValue(item.getParentKey()).then()
        .newParameter("last_write_time").setValue(new Date()).then()
        .update(""
          + "INSERT INTO MY_DICT (\"CATEGORY_ID\", \"KEY\", \"VALUE\",\n"
          + "\"ENABLED\", PARENT_KEY, LAST_WRITE_TIME)\n"
          + "VALUES (#category_id#, #key#, #value#, 1, #parent_key#, #last_write_time#)");
    } catch (Exception ex) {
      // Any failure is rethrown wrapped in ServiceException, whether from opening the session,
      // binding, running the SQL or closing; this includes a NullPointerException from a null item
      // or key.
      throw new ServiceException(ex);
    }
  }

  /**
   * Finds one enabled item. A null key becomes an empty string; the key is lowercased and trimmed,
   * as put and delete store and look it up.
   */
  @Override
  @Transactional
  public final Optional<DictItem> get(final int categoryId, final String key) {
    // querySingle yields an Optional that is empty when no enabled row matches, so keys disabled
    // by delete read as absent.
    try (Session session = getSessionFactory().newSession()) {
      return session
        .newParameter("category_id").setValue(categoryId).then()
        .newParameter("key").setSize(MAX_KEY_SIZE)
        .setValue(key == null ? "" : key.toLowerCase().trim()).then() // 不区分大小写
        .querySingle(""
          + "SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n"
          + "WHERE CATEGORY_ID = #category_id#\n"
          + "  AND \"ENABLED\" = 1\n"
          + "AND \"KEY\" = #key#",
          OracleDictProvider::toDictItem);
    } catch (Exception ex) {
      throw new ServiceException(ex);
    }
  }

  /**
   * Returns the enabled items of the category ordered by the stored lowercase key, so keys b and a
   * come back as a then b.
   */
  @Override
  @Transactional
  public final Collection<DictItem> getAll(final int categoryId) {
    try (Session session = getSessionFactory().newSession()) {
      return session
        .newParameter("category_id").setValue(categoryId).then()
        .query(""
            + "SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n"
            + "WHERE CATEGORY_ID = #category_id#\n"
            + "  AND \"ENABLED\" = 1\n"
            + "ORDER BY \"KEY\"",
          OracleDictProvider::toDictItem
        );
    } catch (Exception ex) {
      throw new ServiceException(ex);
    }
  }

  /**
   * Soft delete: rows are marked ENABLED = 0 and kept, with LAST_WRITE_TIME set to now, so
   * getLastWriteTime tells of the deletion.
   */
  @Override
  @Transactional(readOnly = false)
  public final void delete(final int categoryId, final String key) {
    // The WHERE clause has no ENABLED condition, so deleting an already deleted key sets its
    // LAST_WRITE_TIME again. A key with no row changes nothing.
    try (Session session = getSessionFactory().newSession()) {
      session
        .newParameter("category_id").setValue(categoryId).then()
        .newParameter("key").setSize(MAX_KEY_SIZE)
        .setValue(key == null ? "" : key.toLowerCase().trim()).then() // 不区分大小写
        .newParameter("last_write_time").setValue(new Date()).then()
        .update(""
            + "UPDATE MY_DICT SET \"ENABLED\" = 0, LAST_WRITE_TIME = #last_write_time#\n"
            + "WHERE CATEGORY_ID = #category_id#\n"
            + "AND \"KEY\" = #key#"
        );
    } catch (Exception ex) {
      throw new ServiceException(ex);
    }
  }

  /**
   * Takes MAX of LAST_WRITE_TIME over enabled and disabled rows alike, so both put and delete move
   * the result forward. When querySingle gives an empty Optional, DateTimeUtils.minValue() is
   * returned rather than null.
   */
  @Override
  @Transactional
  public final Date getLastWriteTime(final int categoryId) {
    try (Session session = getSessionFactory().newSession()) {
      return session
        .newParameter("category_id").setValue(categoryId).then()
        .querySingle("SELECT MAX(LAST_WRITE_TIME) FROM MY_DICT\n"
            + "WHERE CATEGORY_ID = #category_id#\n",
          Mapper::toDate
        ).orElse(DateTimeUtils.minValue());
    } catch (Exception ex) {
      throw new ServiceException(ex);
    }
  }
}
