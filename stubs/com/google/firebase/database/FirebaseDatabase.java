// Stand-in for Firebase Realtime Database: the tree lives in memory on the device (and, with persistence on, in a JSON file under the app's files dir).
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;
    private static FirebaseDatabase instance;

    /** Children sort by key: keys that are integers first, by number, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        int c = compare(keyValue(a), keyValue(b));
        return c != 0 ? c : a.compareTo(b);
    };

    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listening> listenings = new CopyOnWriteArrayList<>();
    private Object root;
    private AtomicFile file;

    private static final class Listening {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean told;
        Object last;

        Listening(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase(Application app) {
        this.app = app;
    }

    /** One database per running application (a new one when the application is a new one). */
    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** On: the tree is read from and kept in files/firebase-database.json. */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        // May be called at any time here, reloading the tree if the file exists; the library
        // throws once the database has been used.
        file = isEnabled ? new AtomicFile(new File(app.getFilesDir(), "firebase-database.json")) : null;
        if (file != null && file.getBaseFile().exists()) {
            try {
                root = fromJson(new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                Log.w(TAG, "cannot read " + file.getBaseFile(), e);
            }
        }
    }

    synchronized Object read(List<String> path) {
        return copy(get(root, path));
    }

    /** Sets each path to its (plain) value, null deleting it, then tells the listeners whose data changed. */
    synchronized Task<Void> write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
            root = put(root, e.getKey(), 0, e.getValue());
        }
        if (file != null) {
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write((root == null ? new JSONObject() : new JSONObject((Map<?, ?>) root)).toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (IOException e) {
                if (out != null) {
                    file.failWrite(out);
                }
                Log.w(TAG, "cannot write " + file.getBaseFile(), e);
            }
        }
        for (Listening w : listenings) {
            tell(w);
        }
        // The task is already done here, unlike the library's, which completes when the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    void transact(DatabaseReference ref, Transaction.Handler handler) {
        Transaction.Result result;
        synchronized (this) {
            result = handler.doTransaction(new MutableData(read(ref.path)));
            if (result.isSuccess()) {
                write(Collections.singletonMap(ref.path, result.data.value));
            }
        }
        boolean committed = result.isSuccess();
        main.post(() -> handler.onComplete(null, committed, ref.snapshot()));
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        Listening w = new Listening(query, listener, once);
        if (!once) {
            listenings.add(w);
        }
        tell(w);
    }

    void unlisten(ValueEventListener listener) {
        // Removes the listener from every query it was added to; the library removes it only from
        // the query removeEventListener is called on.
        listenings.removeIf(w -> w.listener == listener);
    }

    /** On the main looper: hands the listener its data, unless it was told this data already or was removed. */
    private void tell(Listening w) {
        main.post(() -> {
            if (!w.once && !listenings.contains(w)) {
                return;
            }
            DataSnapshot snapshot = w.query.snapshot();
            if (w.told && Objects.equals(w.last, snapshot.plain())) {
                return;
            }
            w.told = true;
            w.last = snapshot.plain();
            w.listener.onDataChange(snapshot);
        });
    }

    /** 8 characters of time and 12 random ones, all from an alphabet in ASCII order; within one millisecond the random part counts up. */
    static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            for (; i >= 0 && lastRandom[i] == 63; i--) {
                lastRandom[i] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        }
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((int) (now >>> (6 * i)) & 63));
        }
        for (int r : lastRandom) {
            key.append(PUSH_CHARS.charAt(r));
        }
        return key.toString();
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    static Object get(Object node, List<String> path) {
        for (String part : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEYS);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    private static Object fromJson(Object json) {
        if (!(json instanceof JSONObject)) {
            return toPlain(json);
        }
        Map<String, Object> map = new TreeMap<>(KEYS);
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(((JSONObject) json).opt(key)));
        }
        return map.isEmpty() ? null : map;
    }

    /** Order of values: null, false, true, numbers, strings, objects. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null || a instanceof Map) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((String) a).compareTo((String) b);
    }

    private static int rank(Object o) {
        return o == null ? 0 : o instanceof Boolean ? 1 : o instanceof Number ? 2 : o instanceof String ? 3 : 4;
    }

    static Object keyValue(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return key;
        }
    }

    /**
     * What the tree stores for a value: strings, booleans, longs (whole numbers), doubles, and maps of them;
     * lists become maps keyed "0", "1", ...; beans become maps of their public fields and getters (less those
     * marked Exclude). Nulls and empty maps are left out.
     */
    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Enum || o instanceof Character) {
            return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
        }
        Map<String, Object> map = new TreeMap<>(KEYS);
        try {
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    // Keys of any type become strings here; the library refuses maps whose keys
                    // are not strings.
                    map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
                }
            } else if (o instanceof Collection) {
                for (Object e : (Collection<?>) o) {
                    map.put(String.valueOf(map.size()), toPlain(e));
                }
            } else {
                // A Java array has neither getters nor public fields, so here it maps to nothing
                // and is dropped; the library refuses to serialize arrays.
                for (Method getter : o.getClass().getMethods()) {
                    String name = property(getter, 0);
                    if (name != null) {
                        map.put(name, toPlain(getter.invoke(o)));
                    }
                }
                for (Field field : o.getClass().getFields()) {
                    if (isMapped(field)) {
                        map.put(field.getName(), toPlain(field.get(o)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot serialize " + o.getClass().getName(), e);
        }
        map.values().removeIf(Objects::isNull);
        return map.isEmpty() ? null : map;
    }

    static <T> T fromPlain(Object value, Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    /** A plain value as the given type: numbers widened or narrowed, maps into lists, maps or beans (by setters and public fields). */
    private static Object convert(Object value, Type type) {
        if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        }
        Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null || c == Object.class) {
            return value;
        }
        if (c == String.class && value instanceof String || (c == Boolean.class || c == boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
        }
        if (c.isEnum() && value instanceof String) {
            return Enum.valueOf((Class) c, (String) value);
        }
        if (!(value instanceof Map) || c.isPrimitive() || c == String.class || c == Boolean.class || Number.class.isAssignableFrom(c)) {
            throw new RuntimeException("Failed to convert a value of type " + value.getClass().getName() + " to " + c.getName());
        }
        Map<String, Object> map = (Map<String, Object>) value;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        if (c.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                for (int i = Integer.parseInt(e.getKey()); list.size() < i; ) {
                    list.add(null);
                }
                list.add(convert(e.getValue(), args[0]));
            }
            return list;
        }
        if (c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                out.put(e.getKey(), convert(e.getValue(), args[args.length - 1]));
            }
            return out;
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method setter : c.getMethods()) {
                String name = property(setter, 1);
                if (name != null) {
                    setters.putIfAbsent(name, setter);
                }
            }
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = setters.get(e.getKey());
                // Keys with no setter or public field are skipped silently here; the library logs
                // a warning for each.
                Field field = setter != null ? null : publicField(c, e.getKey());
                Object v = setter != null ? convert(e.getValue(), setter.getGenericParameterTypes()[0])
                        : field != null ? convert(e.getValue(), field.getGenericType()) : null;
                if (v != null && setter != null) {
                    setter.invoke(bean, v);
                } else if (v != null) {
                    field.set(bean, v);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot deserialize to " + c.getName(), e);
        }
    }

    private static Field publicField(Class<?> c, String name) {
        try {
            Field field = c.getField(name);
            return isMapped(field) ? field : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static boolean isMapped(Field field) {
        int m = field.getModifiers();
        return !Modifier.isStatic(m) && !Modifier.isTransient(m) && !field.isAnnotationPresent(Exclude.class);
    }

    /** The property of a public getter (getX / isX, no parameters) or setter (setX, one parameter): X with its leading capitals lowered. */
    private static String property(Method m, int parameters) {
        String n = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != parameters || m.getDeclaringClass() == Object.class
                || m.isBridge() || m.isAnnotationPresent(Exclude.class) || parameters == 0 && m.getReturnType() == void.class) {
            return null;
        }
        boolean bool = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
        int p = parameters == 1 ? (n.startsWith("set") ? 3 : 0) : n.startsWith("get") ? 3 : n.startsWith("is") && bool ? 2 : 0;
        if (p == 0 || n.length() == p) {
            return null;
        }
        char[] name = n.substring(p).toCharArray();
        for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) {
            name[i] = Character.toLowerCase(name[i]);
        }
        return new String(name);
    }
}
