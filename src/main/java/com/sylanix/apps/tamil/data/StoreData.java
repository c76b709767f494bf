/*
 * Root of the store data: a version number and its categories.
 */
package com.sylanix.apps.tamil.data;

import java.util.List;

public class StoreData {
    public int version;
    public List<CategoryData> categories;
}
