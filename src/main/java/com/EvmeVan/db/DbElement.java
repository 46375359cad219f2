/*
 * Maps a subclass's public wrapper fields to and from SQLite rows, JSON and parcels by reflecting
 * over getClass().getFields(). The base constructor fills the scalar wrappers (DbString,
 * DbInteger, DbBoolean, DbMultiLang). Reference wrappers (DbElementField, DbElementListField) need
 * a DbTable, so the subclass must assign them before setValues or setNames run, because those
 * methods call methods on the existing wrapper. Rows are read with setValues(Cursor) and written
 * with getContentValues. JSON is built by first making ContentValues and then reshaping them, so
 * both forms share one column encoding. Runtime annotations mark the id, creation date, order,
 * filter, index and cascade fields that the lookup methods find.
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.EvmeVan.db.user.User;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbElement implements Parcelable{
    /**
     * getContentValues stores this in the is_new column and setValues(Cursor) reads it back;
     * setValues(JSONObject) leaves it unchanged.
     */
    public boolean isNew=false;

    /**
     * Runtime retention keeps these annotations visible to the getAnnotation checks in the lookup
     * methods below.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbVersion {
        String value() default "";
        String version();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbId {}

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbCreationDate {}

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbOrder {}

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbUniqueIndex {}

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbIndex {}

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbFilter {
        String[] values();
        String[] debugValues() default {};
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface DbCascadeDelete {}


    /**
     * Gives each public scalar wrapper field a named wrapper holding a null value, so later code
     * can call getName and getValue on it. Reference wrappers are left alone because they need a
     * table. A reflection failure is ignored and leaves the remaining fields unset. Subclass field
     * initializers run after this constructor, so a subclass initializer on the same field
     * replaces the wrapper made here.
     */
    public DbElement() {
        try {
            // getFields returns only public fields, inherited ones included, so a wrapper must be
            // public to be handled anywhere in this class.
            for (Field field : this.getClass().getFields()) {
                if (field.getType() == DbString.class) {
                    field.set(this, new DbString(field.getName(), null));
                } else if (field.getType() == DbInteger.class){
                    field.set(this, new DbInteger(field.getName(), null));
                } else if (field.getType() == DbBoolean.class){
                    field.set(this, new DbBoolean(field.getName(), null));
                } else if (field.getType() == DbMultiLang.class){
                    field.set(this, new DbMultiLang(field.getName(), null));
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Copies present, non-null keys into fresh wrappers. A missing or null key leaves scalar
     * wrappers as they are and clears reference wrappers to a null id or a null id list. The first
     * failing field stops the loop, for example a wrong JSON type or a reference wrapper the
     * subclass never assigned. Later fields then keep their old values, and the error is only
     * logged.
     */
    public void setValues(JSONObject jsonObject) {
        try {
            for (Field field : this.getClass().getFields()) {
                if (jsonObject.has(field.getName()) && !jsonObject.isNull(field.getName())) {
                    if (field.getType() == DbString.class) {
                        field.set(this, new DbString(field.getName(), jsonObject.getString(field.getName())));
                    } else if (field.getType() == DbInteger.class){
                        // getInt also accepts a numeric string such as "42". A non-numeric value
                        // throws and ends the loop.
                        field.set(this, new DbInteger(field.getName(), jsonObject.getInt(field.getName())));
                    } else if (field.getType() == DbBoolean.class){
                        field.set(this, new DbBoolean(field.getName(), jsonObject.getBoolean(field.getName())));
                    } else if (field.getType() == DbMultiLang.class){
                        HashMap<User.Language, String> map = new HashMap<>();
                        // Only the "english" entry of the nested object is read; other languages
                        // are dropped. Without that entry the current wrapper is left untouched.
                        String english = jsonObject.getJSONObject(field.getName()).optString(User.Language.ENGLISH.name().toLowerCase(Locale.ENGLISH), null);
                        if (english != null) {
                            map.put(User.Language.ENGLISH, english);
                            field.set(this, new DbMultiLang(field.getName(), map));
                        }
                    } else if (field.getType() == DbElementField.class) {
                        ((DbElementField) field.get(this)).setId(jsonObject.getString(field.getName()));
                        ((DbElementField) field.get(this)).setName(field.getName());
                    } else if (field.getType() == DbElementListField.class) {
                        // Each entry is read with getString, so numeric ids come back as strings:
                        // [3, 7] gives {"3", "7"}.
                        JSONArray jsonArray = jsonObject.getJSONArray(field.getName());
                        String[] list = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            list[i] = jsonArray.getString(i);
                        }
                        ((DbElementListField) field.get(this)).setIds(list);
                        ((DbElementListField) field.get(this)).setName(field.getName());
                    }
                } else {
                    // Clearing here means an element loaded twice does not keep the id from the
                    // earlier load.
                    if (field.getType() == DbElementField.class) {
                        ((DbElementField) field.get(this)).setId(null);
                        ((DbElementField) field.get(this)).setName(field.getName());
                    } else if (field.getType() == DbElementListField.class) {
                        ((DbElementListField) field.get(this)).setIds(null);
                        ((DbElementListField) field.get(this)).setName(field.getName());
                    }
                }
            }
        }catch (Exception ex) {
            Log.e("LTG", "failed to set values from json: " +ex.getMessage());
        }
    }

    /**
     * Reads the row the cursor already points at, so the caller must position it first. A null
     * cursor does nothing.
     */
    public void setValues(Cursor cursor){
        if (cursor == null) {
            return;
        }
        try {
            // The is_new column must exist. Otherwise getColumnIndex returns -1, getInt throws and
            // no field is read.
            isNew=cursor.getInt(cursor.getColumnIndex("is_new"))>0;
            for (Field field : this.getClass().getFields()) {
                int i=cursor.getColumnIndex(field.getName());
                // A missing column or an SQL NULL leaves scalar wrappers unchanged and clears
                // references, the same as the JSON path.
                if (i == -1 || cursor.getString(i) == null) {
                    if (field.getType() == DbElementField.class) {
                        ((DbElementField) field.get(this)).setId(null);
                        ((DbElementField) field.get(this)).setName(field.getName());
                    } else if (field.getType() == DbElementListField.class) {
                        ((DbElementListField) field.get(this)).setIds(null);
                        ((DbElementListField) field.get(this)).setName(field.getName());
                    }
                } else if (field.getType() == DbString.class) {
                    field.set(this, new DbString(field.getName(), cursor.getString(i)));
                } else if (field.getType() == DbInteger.class){
                    field.set(this, new DbInteger(field.getName(), cursor.getInt(i)));
                } else if (field.getType() == DbBoolean.class){
                    // Booleans are stored as integers, so any positive value reads as true.
                    field.set(this, new DbBoolean(field.getName(), cursor.getInt(i)>0));
                } else if (field.getType() == DbMultiLang.class){
                    HashMap<User.Language, String> map = new HashMap<>();
                    // The cell holds the JSON text that getContentValues wrote, for example
                    // {"english":"Hello"}. Without the english key, getString throws and the rest
                    // of the row is skipped.
                    JSONObject jsonObject = new JSONObject(cursor.getString(i));
                    map.put(User.Language.ENGLISH, jsonObject.getString(User.Language.ENGLISH.name().toLowerCase(Locale.ENGLISH)));
                    field.set(this, new DbMultiLang(field.getName(), map));
                } else if (field.getType() == DbElementField.class) {
                    DbElementField elementField = (DbElementField) field.get(this);
                    elementField.setId(cursor.getString(i));
                    elementField.setName(field.getName());
                } else if (field.getType() == DbElementListField.class) {
                    // Reverses Arrays.toString: "[a, b]" becomes {"a", "b"}. "[]" becomes one
                    // empty string, which the next check turns into an empty array.
                    String[] list = cursor.getString(i).replace("[", "").replace("]", "").split(", ");
                    if (list.length == 1 && list[0].isEmpty()) {
                        list = new String[0];
                    }
                    ((DbElementListField) field.get(this)).setIds(list);
                    ((DbElementListField) field.get(this)).setName(field.getName());
                }
            }
        }catch (Exception ex) {
            Log.e("LTG", "failed to set values from sqlite: " +ex.getMessage());
        }
    }

    /**
     * Builds one entry per wrapper field, keyed by column name, plus is_new. Null wrappers, null
     * multi-language maps, null reference ids and null id lists are all written as SQL NULL. A
     * DbString holding null also ends up as NULL. A failure stops the loop and returns the entries
     * gathered so far.
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        try {
            values.put("is_new", isNew);
            for (Field field : this.getClass().getFields()) {
                String fieldName=field.getName();
                // column names that are SQL keywords must be escaped
                if (LtgDatabase.getInstance().isKeyword(fieldName)){
                    fieldName="["+fieldName+"]";
                }
                if (field.get(this) == null
                        || (field.getType() == DbMultiLang.class && ((DbMultiLang)field.get(this)).getValue() == null)
                        || (field.getType() == DbElementField.class && ((DbElementField) field.get(this)).getId() == null)
                        || (field.getType() == DbElementListField.class && ((DbElementListField) field.get(this)).getIds() == null)){
                    values.put(fieldName, (String) null);
                } else if (field.getType() == DbString.class) {
                    values.put(fieldName, ((DbString) field.get(this)).getValue());
                } else if (field.getType() == DbInteger.class){
                    values.put(fieldName, ((DbInteger) field.get(this)).getValue());
                } else if (field.getType() == DbBoolean.class){
                    values.put(fieldName, ((DbBoolean) field.get(this)).getValue());
                } else if (field.getType() == DbMultiLang.class){
                    // Only the English entry is stored, as {"english": text}. A map without
                    // English stores {}, because put with a null value adds no key.
                    HashMap<User.Language, String> map=(HashMap<User.Language, String>)((DbMultiLang)field.get(this)).getValue();
                    JSONObject json = new JSONObject();
                    json.put(User.Language.ENGLISH.name().toLowerCase(Locale.ENGLISH), map.get(User.Language.ENGLISH));
                    values.put(fieldName, json.toString());
                } else if (field.getType() == DbElementField.class) {
                    // The id is stored as text, so an Integer 12 is written as "12" and comes back
                    // as a String.
                    values.put(fieldName, ((DbElementField) field.get(this)).getId().toString());
                } else if (field.getType() == DbElementListField.class) {
                    // Stored as Arrays.toString text: {"a", "b"} becomes "[a, b]", the format that
                    // setValues(Cursor) and getJsonObject split apart again.
                    values.put(fieldName, Arrays.toString(((DbElementListField) field.get(this)).getIds()));
                }
            }
        }catch (Exception ex) {
            Log.e("LTG", "failed to get content values from object: " + ex.getMessage());
        }
        return values;
    }

    /**
     * JSON is derived from the database encoding, so the JSON and SQLite forms of an element stay
     * in step.
     */
    public JSONObject getJsonObject(){
        return getJsonObject(getContentValues());
    }

    /**
     * Reshapes row values into the JSON that setValues(JSONObject) reads. Multi-language cells are
     * parsed back into nested objects, id lists into arrays of strings, and other values are
     * copied as they are. Missing or null entries become an empty object, an empty array or no key
     * at all, since JSONObject.put with a null value removes the key. Any failure returns null
     * rather than a partial object.
     */
    public JSONObject getJsonObject(ContentValues values){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            for (Field field : this.getClass().getFields()) {
                String fieldName = field.getName();
                // Rows keep keyword columns under their escaped name, as getContentValues puts them.
                String valueKey = LtgDatabase.getInstance().isKeyword(fieldName) ? "[" + fieldName + "]" : fieldName;
                boolean isValid = values.containsKey(valueKey) && values.get(valueKey) != null;

                if (field.getType() == DbMultiLang.class) {
                    if (isValid) {
                        String jsonString = (String) values.get(valueKey);
                        jsonObject.put(fieldName, new JSONObject(jsonString));
                    } else {
                        jsonObject.put(fieldName, new JSONObject());
                    }
                } else if (field.getType() == DbElementListField.class) {
                    if (isValid) {
                        JSONArray jsonArray = new JSONArray();
                        // "[a, b]" yields ["a","b"]. "[]" yields one empty string, which is
                        // skipped, giving [].
                        for (String id : values.getAsString(valueKey).replace("[", "").replace("]", "").split(", ")) {
                            if (id.isEmpty()) {
                                continue;
                            }
                            jsonArray.put(id);
                        }
                        jsonObject.put(fieldName, jsonArray);
                    } else {
                        jsonObject.put(fieldName, new JSONArray());
                    }
                } else {
                    if (isValid) {
                        jsonObject.put(fieldName, values.get(valueKey));
                    } else {
                        jsonObject.put(fieldName, null);
                    }
                }
            }
        }catch (Exception ex) {
            Log.e("LTG", "failed to convert to json object: " +ex.getMessage());
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Gives reference wrappers their field names, which their constructors do not set. Each
     * reference field must already hold a wrapper; the first null one ends the loop silently.
     */
    protected void setNames() {
        try {
            for (Field field : this.getClass().getFields()) {
                if (field.getType() == DbElementField.class) {
                    ((DbElementField) field.get(this)).setName(field.getName());
                } else if (field.getType() == DbElementListField.class) {
                    ((DbElementListField) field.get(this)).setName(field.getName());
                }
            }
        }catch (Exception ex) {

        }
    }

    public DbField<?> getId() {
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(DbId.class) != null) {
                try {
                    return (DbField)field.get(this);
                } catch (Exception ex) {
                    Log.e("LTG", "not find id field");
                }
            }
        }
        return null;
    }

    public DbField<?> getCreationDateField() {
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(DbCreationDate.class) != null) {
                try {
                    return (DbField) field.get(this);
                } catch (Exception ex) {
                    Log.e("LTG", "not find creation date field");
                }
            }
        }
        return null;
    }

    /**
     * Collects the reflection fields whose wrapper reports a change made through set, setId,
     * setIds, setElement or setElements. setValues replaces scalar wrappers with fresh ones whose
     * flag is false, but it reaches reference wrappers through setId and setIds, so these can show
     * as updated right after a load. A field holding null throws inside the try; it is logged and
     * skipped.
     */
    public ArrayList<Field> getUpdatedFields() {
        ArrayList<Field> updateFields = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            try {
                if ((DbField.class.isAssignableFrom(field.get(this).getClass()) && ((DbField) field.get(this)).isUpdated == true)
                        || (DbElementField.class.isAssignableFrom(field.get(this).getClass()) && ((DbElementField) field.get(this)).isUpdated == true)
                        || (DbElementListField.class.isAssignableFrom(field.get(this).getClass()) && ((DbElementListField) field.get(this)).isUpdated == true)) {
                    updateFields.add(field);
                }
            } catch (Exception ex) {
                Log.e("LTG", "can't load field");
            }
        }
        return updateFields;
    }

    public ArrayList<DbField<?>> getOrderFields() {
        ArrayList<DbField<?>> orderFields = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(DbOrder.class) != null) {
                try {
                    orderFields.add((DbField)field.get(this));
                } catch (Exception ex) {
                    Log.e("LTG", "dont find order field");
                }
            }
        }
        return orderFields;
    }

    /**
     * Returns reflection fields, not wrappers, so the caller can read annotation members such as
     * DbFilter.values from them.
     */
    public ArrayList<Field> getFilterFields() {
        ArrayList<Field> filterFields = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(DbFilter.class) != null) {
                try {
                    filterFields.add(field);
                } catch (Exception ex) {
                    Log.e("LTG", "dont find filter field");
                }
            }
        }
        return filterFields;
    }

    public ArrayList<Field> getUniqueIndexFields() {
        ArrayList<Field> uniqueIndexFields = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(DbUniqueIndex.class) != null) {
                try {
                    uniqueIndexFields.add(field);
                } catch (Exception ex) {
                    Log.e("LTG", "dont find filter field");
                }
            }
        }
        return uniqueIndexFields;
    }

    /**
     * Returns the wrapper of the first field with the given annotation, or null. Unlike getId it
     * also accepts reference wrappers, since both kinds implement DbProperty.
     */
    public DbProperty getDbProperty(Class<? extends Annotation> annotationClass) {
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(annotationClass) != null) {
                try {
                    return (DbProperty)field.get(this);
                } catch (Exception ex) {
                    Log.e("LTG", "dont find filter field");
                }
            }
        }
        return null;
    }

    /**
     * Collects the wrappers of all fields with the annotation. The list is empty when none match.
     */
    public ArrayList<DbProperty> getDbProperties(Class<? extends Annotation> annotationClass) {
        ArrayList<DbProperty> result = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(annotationClass) != null) {
                try {
                    result.add((DbProperty) field.get(this));
                } catch (Exception ex) {
                    Log.e("LTG", "dont find filter field");
                }
            }
        }
        return result;
    }

    public ArrayList<DbElementField<?>> getCascadeDeleteFields() {
        ArrayList<DbElementField<?>> cascadeDeleteFields = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(DbCascadeDelete.class) != null) {
                try {
                    cascadeDeleteFields.add((DbElementField)field.get(this));
                } catch (Exception ex) {
                    Log.e("LTG", "dont find order field");
                }
            }
        }
        return cascadeDeleteFields;
    }

    /**
     * Collects wrappers the same way as getDbProperties.
     */
    public ArrayList<DbProperty> getFieldsByAnnotation(Class<? extends Annotation> annotationClass) {
        ArrayList<DbProperty> fieldSet = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            if (field.getAnnotation(annotationClass) != null) {
                try {
                    fieldSet.add((DbProperty)field.get(this));
                } catch (Exception ex) {
                    Log.e("LTG", "dont find filter field");
                }
            }
        }
        return fieldSet;
    }

    /**
     * Matches on the text of the generic type. For type User it looks for
     * "<com.EvmeVan.db.user.User>", so fields declared DbElementField<User> or
     * DbElementListField<User> match. Raw or non-generic fields never match.
     */
    public ArrayList<Field> getFieldsByType(Class<? extends DbElement> type) {
        ArrayList<Field> fieldSet = new ArrayList<>();
        for (Field field : this.getClass().getFields()) {
            String elementTypeName = "<" + type.getName() + ">";
            if (field.getGenericType().toString().contains(elementTypeName)) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }

    /**
     * A common view of scalar and reference wrappers. getName gives the column name and getValue
     * the stored value; for reference wrappers that is an id or a joined id list.
     */
    public interface DbProperty {
        String getName();
        Object getValue();
        String toString();
    }

    /**
     * A non-static inner class, so every wrapper is bound to the DbElement that created it. Only
     * set marks it updated, never the constructors, so freshly loaded values are not reported by
     * getUpdatedFields.
     */
    public class DbField<T> implements DbProperty {
        protected boolean isUpdated = false;
        protected T value;
        protected String name;

        public DbField(T value) {
            this.value = value;
        }
        public DbField(String name, T value) {
            this.name = name;
            this.value = value;
        }
        /**
         * The cast is unchecked at runtime, so a value of another type is stored without error and
         * fails only when it is used as T.
         */
        public void set(Object object) {
            isUpdated = true;
            value = (T) object;
        }

        public String getName() {
            return name;
        }
        public T getValue() {
                return value;
        }
        public String toString() {
            // A null value prints as the empty string.
            return value != null ? value.toString() : "";
        }
    }

    public class DbString extends DbField<String> {
        public DbString(String value) {
            super(value);
        }
        public DbString(String name, String value) {
            super(name, value);
        }
    }

    public class DbInteger extends DbField<Integer> {

        public DbInteger(Integer value) {
            super(value);
        }
        public DbInteger(String name, Integer value) {
            super(name, value);
        }
    }

    public class DbBoolean extends DbField<Boolean> {

        public DbBoolean(Boolean value) {
            super(value);
        }
        public DbBoolean(String name, Boolean value) {
            super(name, value);
        }
    }

    public class DbMultiLang extends DbField<HashMap<User.Language, String> > {
        public DbMultiLang(HashMap<User.Language, String> value) {
            super(value);
        }
        public DbMultiLang(String name, HashMap<User.Language, String> value) {
            super(name, value);
        }

        /**
         * Reads only the English entry, the only language that the load and save paths keep.
         */
        public String translate() {
            return value.get(User.Language.ENGLISH);
        }
        @Override
        public String toString() {
            return translate();
        }

    }

    /**
     * Refers to another element by id. The id is what gets stored, and element is a cache that is
     * loaded lazily from elementTable and dropped whenever the id changes.
     */
    public class DbElementField<T extends DbElement> implements DbProperty {
        private T element;
        private Object id;
        private String name;
        private DbTable<T> elementTable;
        protected boolean isUpdated = false;

        public DbElementField(DbTable<T> elementTable){
            this.elementTable=elementTable;
            isUpdated = false;
        }

        /**
         * The element must already have an id wrapper, or this throws. The cache and the id are
         * set together, so get will not reload the element.
         */
        public void setElement(T element){
            this.element=element;
            this.id=element.getId().getValue();
            isUpdated = true;
        }

        public Object getId() {
            return id;
        }

        public void setId(Object id){
            // Only a change of id marks the field updated and drops the cache. While the current
            // id is null, every call counts as a change, even setId(null).
            if (this.id==null || !this.id.equals(id)) {
                this.id = id;
                element=null;
                isUpdated = true;
            }
        }

        public String getName() {
            return name;
        }

        protected void setName(String name) {
            this.name = name;
        }

        /**
         * Loads through noFilters().getById on first access and caches the result. A null id
         * returns null without a query. A null lookup result is tried again on the next call.
         */
        public T get(){
            if (id != null && element == null) {
                element=elementTable.noFilters().getById(id);
            }
            return element;
        }
        public Object getValue(){
            return id;
        }
        public String toString(){
            return id != null ? id.toString() : "";
        }
        public DbTable<T> getTable(){
            return elementTable;
        }

    }

    /**
     * Holds a list of ids and an optional cache of loaded elements. Any change to the ids clears
     * the cache, and setElements rebuilds the ids from the elements.
     */
    public class DbElementListField<T extends DbElement> implements DbProperty {
        private ArrayList<T> elements;
        private Object[] idList;
        private DbTable<T> elementTable;
        private String name;
        protected boolean isUpdated = false;

        public DbElementListField(DbTable<T> elementTable) {
            this.elementTable = elementTable;
            isUpdated = false;
        }

        public void setElement(T element){
            elements=new ArrayList<>();
            elements.add(element);
            setElements(elements);
        }

        /**
         * There are three cases. With no ids it starts a one-element list. With ids but no loaded
         * elements it appends just the id, so nothing is loaded. With loaded elements it appends
         * and rebuilds the ids from the whole list.
         */
        public void addElement(T element) {
            if (idList == null || idList.length == 0) {
                setElement(element);
            } else if (elements == null) {
                addId(element.getId().getValue());
            } else {
                elements.add(element);
                setElements(elements);
            }
        }

        /**
         * Every element must have an id wrapper, or getId().getValue() throws part way through the
         * list.
         */
        public void setElements(ArrayList<T> elements){
            this.elements=elements;
            idList = new Object[elements.size()];
            for (int i=0;i<elements.size();i++){
                idList[i]=elements.get(i).getId().getValue();
            }
            isUpdated = true;
        }

        public void setId(Object id){
            setIds(new Object[]{id});
        }

        /**
         * Copies into a new array one slot longer: {a, b} plus c gives {a, b, c}. Duplicates are
         * not checked.
         */
        public void addId(Object id) {
            if (idList == null || idList.length == 0) {
                setId(id);
            } else {
                Object[] newList = Arrays.copyOf(idList, idList.length + 1, Object[].class);
                newList[idList.length] = id;
                setIds(newList);
            }
        }

        /**
         * Removes only the first equal id, and marks the field updated only when something was
         * removed.
         */
        public void removeId(Object id) {
            if (idList != null) {
                List<Object> newList = new ArrayList<>(Arrays.asList(idList));
                if (newList.remove(id)) {
                    setIds(newList.toArray());
                }
            }
        }

        public String getName() {
            return name;
        }
        protected void setName(String name) {
            this.name = name;
        }

        public Object[] getIds(){
            return idList;
        }
        /**
         * Stores the given array itself and always marks the field updated, even when the ids are
         * the same.
         */
        public void setIds(Object[] idList){
            this.idList=idList;
            elements=null;
            isUpdated = true;
        }

        public int getSize(){
            if (idList == null) {
                return 0;
            } else {
                return idList.length;
            }
        }

        /**
         * Strips the brackets from Arrays.toString, so {a, b} gives "a, b" and an empty list gives
         * "".
         */
        public Object getValue(){
            if (idList != null) {
                String result=Arrays.toString(idList);
                result = result.substring(1, result.length() - 1);
                return result;
            }
            return null;
        }

        /**
         * Fetches all elements with one getByIds call on first use and caches them. With no ids it
         * caches an empty list.
         */
        public ArrayList<T> getAll(){
            if (idList == null) {
                elements=new ArrayList<>();
            } else if (elements == null) {
                elements=elementTable.getByIds(idList);
            }
            return elements;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * A parcel carries the ContentValues form, which DbParcelable turns back into an element
     * through getJsonObject and setValues.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        getContentValues().writeToParcel(dest, flags);
    }
}
