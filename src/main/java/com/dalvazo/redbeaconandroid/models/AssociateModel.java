/*
 * Immutable record of an associate's name, id and store id, set only through the constructor,
 * extending NetworkResponseModel; getNameString combines the name and store id for display.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class AssociateModel extends NetworkResponseModel
{
  private final String associate_name;
  private final String associate_id;
  private final String store_id;

  public AssociateModel(String name, String id, String storeId) {
    super();
    associate_name = name;
    associate_id = id;
    store_id = storeId;
  }

  public String getAssociateName() {
    return associate_name;
  }

  public String getAssociateId() {
    return associate_id;
  }

  public String getStoreId()
  {
    return store_id;
  }

  public String getNameString()
  {
    return Utils.format("%s, store %s", associate_name, store_id);
  }
}
