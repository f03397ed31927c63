package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;

/**
 * DBTable area for a given valueType
 *
 */
public class UcValueTypeDBExtension implements Serializable {

  /**
   * Plain Serializable, not an entity. UcValueType holds it in a transient property, so its
   * statements are never stored with the value type.
   */
  private static final long serialVersionUID = 1L;

  /** Alias for joined table in anonymous Query for simple dbSelect
   * VTs with helptable col and table infos
   */
  public static final String MAIN_TABLE_ALIAS = "a";

  /** Alias placeholder (inserted in valueType xml db-select) */
  public static final String ALIAS_KEY = "___ALIAS___";

  /** RelationalColumn placeholder (inserted in valueType xml db-select) */
  public static final String RELATIONALCOLUMN_KEY = "___RELATIONALCOLUMN___";

  /** ValueType id placeholder (inserted in valueType xml db-where) */
  public static final String VALUETYPEID_KEY = "___VALUETYPEID___";

  /** select statement for a valueType */
  private String dbSelect;

  /** where statement for a valueType */
  private String dbWhere;

  /** join statement for a valueType */
  private String dbJoin;

  /**
   * check if valueType db-select is set
   * @return
   */
  public boolean isDbSelect(){
    // An empty string counts as not set, the same as null.
    return dbSelect != null && !"".equals(dbSelect);
  }

  /**
   * get valueType db-select
   * @return
   */
  public String getDbSelect() {
    return dbSelect;
  }

  /**
   * set valueType db-select
   * @param dbSelect
   */
  public void setDbSelect(String dbSelect) {
    this.dbSelect = dbSelect;
  }

  /**
   * get valueType db-where
   * @return
   */
  public String getDbWhere() {
    // Has no isDbWhere check, so callers must handle null and empty themselves.
    return dbWhere;
  }

  /**
   * set valueType db-where
   * @param dbWhere
   */
  public void setDbWhere(String dbWhere) {
    this.dbWhere = dbWhere;
  }

  /**
   * check if valueType db-join is set
   * @return
   */
  public boolean isDbJoin(){
    // An empty string counts as not set, the same as null.
    return dbJoin != null && !"".equals(dbJoin);
  }
  /**
   * get valueType db-join
   * @return
   */
  public String getDbJoin() {
    return dbJoin;
  }
  /**
   * set valueType db-join
   * @param dbJoin
   */
  public void setDbJoin(String dbJoin) {
    this.dbJoin = dbJoin;
  }
}
