/*
 * Verifies replay hot-update data in stages and throws CatalogException with a short code on the
 * first failure. trustedKeys builds the key map, and verifyCatalog passes the catalog bytes
 * through verifySigned (size, ECDSA signature, canonical form) and then check (schema, revision,
 * binding to Context, snapshots, versions, layers, fillers). verifyManifest parses each
 * rule-snapshot or content-layer manifest under the same canonical rule, and inventorySha256
 * summarises a manifest's files. verifyObject and verifyObjectFile inflate each compressed object
 * and check its length and digest. Everything is static and keeps no state between calls.
 */
package cn.vallanor.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 回放热更的目录/清单校验：验签、规范化哈希、文件/对象摘要与防回退语义。 */
public final class ReplayHotCatalog {
    /**
     * Fixed path given to the publicContext Entry that verifyManifest builds for content layers.
     */
    public static final String PUBLIC_CONTEXT_PATH = "public-context.json";
    /**
     * Bounds both the manifest bytes passed to verifyManifest and the manifestBytes a catalog may
     * declare; 2 * 1024 * 1024 is 2 MiB.
     */
    public static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    public static final int MAX_CATALOG_BYTES = 512 * 1024;
    /**
     * Shift-based sizes: 4L << 20 is 4 MiB, 64L << 20 is 64 MiB and 256L << 20 is 256 MiB.
     */
    public static final long MAX_PUBLIC_CONTEXT = 4L << 20;
    public static final long MAX_RULE_TOTAL = 64L << 20;
    public static final long MAX_LAYER_TOTAL = 256L << 20;
    /**
     * verifyManifest applies this to each entry's bytes, and allows zbytes 1024 above it.
     */
    public static final long MAX_RULE_FILE = 32L << 20;
    public static final long MAX_LAYER_FILE = 32L << 20;
    /**
     * Rule snapshots may list up to 8192 files, while content layers are also held to
     * MAX_LAYER_FILES.
     */
    public static final int MAX_FILES_PER_MANIFEST = 8192;
    public static final int MAX_LAYER_FILES = 4096;
    public static final int MAX_SNAPSHOTS = 512;
    public static final int MAX_LAYERS = 64;
    public static final int MAX_VERSIONS = 256;
    public static final int MAX_FILLERS = 256;
    public static final int MAX_FILLER_FILES = 4096;
    /**
     * Carries a short machine-readable code such as "size", "signature", "rollback" or "format"
     * next to the human message; being an IOException, it reaches any caller that catches
     * IOException.
     */
    public static final class CatalogException extends IOException {
        public final String code;
        public CatalogException(String code, String message) { super(message); this.code = code; }
    }
    /**
     * One manifest file: bytes is the inflated length, zbytes the compressed length and sha256 a
     * lowercase hex digest of the inflated data, which is exactly what verifyObject and
     * verifyObjectFile take.
     */
    public static final class Entry {
        public final String path; public final long bytes; public final String sha256; public final long zbytes;
        Entry(String p, long b, String s, long z) { path = p; bytes = b; sha256 = s; zbytes = z; }
    }
    /**
     * Result of verifyManifest: totalBytes is the sum of entry bytes, inventorySha256 is an empty
     * string when a content layer omits it, and publicContext is null for rule snapshots.
     */
    public static final class Manifest {
        public final String kind; public final String id; public final String version;
        public final Entry[] files; public final long totalBytes; public final String inventorySha256;
        public final Entry publicContext;
        Manifest(String kind, String id, String version, Entry[] files, long totalBytes, String inventorySha256) {
            this(kind, id, version, files, totalBytes, inventorySha256, null);
        }
        Manifest(String kind, String id, String version, Entry[] files, long totalBytes, String inventorySha256, Entry publicContext) {
            this.kind = kind; this.id = id; this.version = version; this.files = files;
            this.totalBytes = totalBytes; this.inventorySha256 = inventorySha256; this.publicContext = publicContext;
        }
    }
    /**
     * Installed state a catalog must match; acceptedRevision is the lowest revision check accepts,
     * and an equal revision still passes.
     */
    public static final class Context {
        public final String engineId, coreSha256, baseSha256; public final int appVersionCode; public final long acceptedRevision;
        public Context(String e,String c,String b,int a,long r){ engineId=e; coreSha256=c; baseSha256=b; appVersionCode=a; acceptedRevision=r; }
    }
    /**
     * Result of check; json keeps the whole verified catalog so fields not copied out here can
     * still be read.
     */
    public static final class Catalog {
        public final long revision; public final String latest, currentLayer; public final JSONObject json;
        Catalog(long revision,String latest,String currentLayer,JSONObject json){this.revision=revision;this.latest=latest;this.currentLayer=currentLayer;this.json=json;}
    }

    private ReplayHotCatalog() {}

    /**
     * Each JSON key is a key id mapped to a base64 X.509 DER EC public key; a bad base64 string
     * surfaces as IllegalArgumentException and a bad key as GeneralSecurityException.
     */
    public static Map<String, PublicKey> trustedKeys(JSONObject value) throws GeneralSecurityException, JSONException {
        Map<String, PublicKey> keys = new TreeMap<>();
        Iterator<String> ids = value.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            byte[] der = Base64.getDecoder().decode(value.getString(id));
            keys.put(id, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
        }
        return keys;
    }

    /**
     * Produces the only byte form verifySigned and verifyManifest accept: keys sorted, no
     * whitespace, integers only, with ASCII escapes. For example, {"b":1, "a":"x"} becomes
     * {"a":"x","b":1}, so input carrying extra spaces or a different key order fails the byte
     * comparison.
     */
    public static byte[] canonical(JSONObject object) throws JSONException {
        StringBuilder builder = new StringBuilder();
        write(builder, object);
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder builder, Object value) throws JSONException {
        // Both Java null and JSONObject.NULL are written as null.
        if (value == null || value == JSONObject.NULL) builder.append("null");
        else if (value instanceof JSONObject) {
            // The TreeMap orders keys by String natural order, which is UTF-16 code unit order.
            JSONObject object = (JSONObject) value; TreeMap<String, Object> sorted = new TreeMap<>();
            Iterator<String> keys = object.keys(); while (keys.hasNext()) { String key=keys.next(); sorted.put(key, object.get(key)); }
            builder.append('{'); boolean first=true; for (Map.Entry<String, Object> e: sorted.entrySet()) { if(!first) builder.append(','); first=false; writeString(builder,e.getKey()); builder.append(':'); write(builder,e.getValue()); }
            builder.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array=(JSONArray) value; builder.append('['); for(int i=0;i<array.length();i++){ if(i>0) builder.append(','); write(builder,array.get(i)); } builder.append(']');
        } else if(value instanceof String) writeString(builder,(String)value);
        else if(value instanceof Boolean) builder.append(((Boolean)value)?"true":"false");
        else if(value instanceof Integer||value instanceof Long) builder.append(((Number)value).longValue());
        else throw new JSONException("目录含不支持的数值类型");
    }
    private static void writeString(StringBuilder builder,String value){
        // 只直接输出可打印 ASCII，其余字符一律以 \\uXXXX 转义。
        builder.append('"');
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            switch(c){
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if(c>='\u0020'&&c<='\u007e') builder.append(c); else builder.append(String.format("\\u%04x",(int)c));
            }
        }
        builder.append('"');
    }

    /**
     * Returns a Catalog only after both the signature stage and the semantic stage pass.
     */
    public static Catalog verifyCatalog(byte[] catalogBytes, byte[] signatureBytes, Map<String, PublicKey> keys, Context context) throws IOException {
        return check(verifySigned(catalogBytes, signatureBytes, keys), context);
    }

    /**
     * The signature input is a small JSON object {"keyId": ..., "sig": base64}, and the signature
     * covers the exact catalog bytes, not a re-serialised form.
     */
    public static JSONObject verifySigned(byte[] catalogBytes, byte[] signatureBytes, Map<String, PublicKey> keys) throws IOException {
        if (catalogBytes == null || catalogBytes.length == 0 || catalogBytes.length > MAX_CATALOG_BYTES)
            throw new CatalogException("size", "回放目录大小异常");
        if (signatureBytes == null || signatureBytes.length == 0 || signatureBytes.length > 4096)
            throw new CatalogException("signature", "回放目录签名缺失");
        JSONObject signed;
        try { signed = new JSONObject(new String(signatureBytes, StandardCharsets.UTF_8)); }
        catch (JSONException error) { throw new CatalogException("signature", "回放目录签名格式无效"); }
        // Only a keyId that is present in the trusted map selects a verifier.
        PublicKey key = keys.get(signed.optString("keyId", ""));
        if (key == null) throw new CatalogException("signature", "回放目录签名密钥未信任");
        byte[] signature;
        try { signature = Base64.getDecoder().decode(signed.optString("sig", "")); }
        catch (IllegalArgumentException error) { throw new CatalogException("signature", "回放目录签名编码无效"); }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key); verifier.update(catalogBytes);
            // The signature is checked before the catalog bytes are parsed, so unsigned content
            // never reaches the JSON parser.
            if (!verifier.verify(signature)) throw new CatalogException("signature", "回放目录签名不符");
            JSONObject catalog = new JSONObject(new String(catalogBytes, StandardCharsets.UTF_8));
            // Requiring the signed bytes to equal their canonical re-serialisation gives every
            // accepted catalog exactly one byte form.
            if (!Arrays.equals(canonical(catalog), catalogBytes)) throw new CatalogException("canonical", "回放目录不是规范化形式");
            return catalog;
        } catch (CatalogException error) { throw error; }
        catch (JSONException error) { throw new CatalogException("format", "回放目录格式无效"); }
        catch (GeneralSecurityException error) { throw new CatalogException("signature", "回放目录签名无法校验"); }
    }

    /**
     * Accepts only lowercase hex of the exact length, so "ABCD" fails even at length 4; the hex
     * strings that sha256 and sha256Of produce match this form.
     */
    private static boolean hex(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int i=0;i<value.length();i++) { char c=value.charAt(i); if((c<'0'||c>'9')&&(c<'a'||c>'f')) return false; }
        return true;
    }
    /**
     * Any missing field or wrong type throws JSONException, which becomes code "format"; the
     * specific codes below come first only for fields that were read.
     */
    private static Catalog check(JSONObject catalog, Context context) throws IOException {
        try {
            // optInt gives -1 when schema is absent, so a missing schema is reported as
            // unsupported.
            if (catalog.optInt("schema", -1) != 1) throw new CatalogException("schema", "回放目录版本不支持");
            long revision=catalog.getLong("revision");
            if(revision<=0) throw new CatalogException("revision","回放目录修订无效");
            // For example, with acceptedRevision 6 a catalog at revision 5 is rejected as
            // "rollback", while revision 6 or 7 passes.
            if(revision<context.acceptedRevision) throw new CatalogException("rollback","回放目录比已接受的修订更旧");
            if(!catalog.getString("engineId").equals(context.engineId)) throw new CatalogException("engine","回放目录与当前引擎不符");
            if(!catalog.getString("coreSha256").equals(context.coreSha256)) throw new CatalogException("core","回放目录与当前核心不符");
            if(!catalog.getString("baseSha256").equals(context.baseSha256)) throw new CatalogException("base","回放目录与当前底包不符");
            // For example, minAppVersionCode 120 with appVersionCode 119 fails with "min_app".
            if(catalog.getInt("minAppVersionCode")>context.appVersionCode) throw new CatalogException("min_app","回放目录需要更新应用");
            // objectsBase must be 1 to 64 allowed characters followed by a slash, with no ".."
            // anywhere: "objects/v1/" passes, while "objects" and "a/../" fail.
            if(!catalog.getString("objectsBase").matches("[A-Za-z0-9_./-]{1,64}/")||catalog.getString("objectsBase").contains("..")) throw new CatalogException("objects_base","回放对象前缀无效");
            String latest=catalog.getString("latest");
            // Version strings have 1–3, 1–3 and 1–4 digit parts, so "1.12.3" passes and "1.2"
            // fails.
            if(!latest.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,4}")) throw new CatalogException("latest","最新版本号无效");
            JSONObject rules=catalog.getJSONObject("ruleSnapshots");
            if(rules.length()==0||rules.length()>MAX_SNAPSHOTS) throw new CatalogException("snapshots","规则快照数量异常");
            Iterator<String> fps=rules.keys();
            while(fps.hasNext()){
                // Snapshot keys are 40-char hex fingerprints, manifest and inventorySha256 are
                // 64-char hex, and scdbSha256 is checked only when present.
                String fp=fps.next(); JSONObject snapshot=rules.getJSONObject(fp);
                String scdb=snapshot.optString("scdbSha256","");
                if(!hex(fp,40)||!hex(snapshot.getString("manifest"),64)||!hex(snapshot.getString("inventorySha256"),64)||(!scdb.isEmpty()&&!hex(scdb,64))) throw new CatalogException("snapshots","规则快照登记无效");
                manifestSize(snapshot,"snapshots");
            }
            JSONArray versions=catalog.getJSONArray("versions");
            if(versions.length()==0||versions.length()>MAX_VERSIONS) throw new CatalogException("versions","版本表数量异常");
            // seen rejects repeated version strings; previousRules collects the default snapshot
            // of every "previous" generation version, and each of these must have a filler later.
            Set<String> seen=new HashSet<>(); boolean sawLatest=false; Set<String> previousRules=new HashSet<>();
            for(int i=0;i<versions.length();i++){
                JSONObject version=versions.getJSONObject(i); String v=version.getString("version");
                if(!v.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,4}")||!seen.add(v)) throw new CatalogException("versions","版本表含重复或无效版本");
                JSONArray fingerprints=version.getJSONArray("fingerprints"); String defaultRule=version.getString("default");
                if(fingerprints.length()==0||fingerprints.length()>16) throw new CatalogException("versions","版本指纹数量异常");
                boolean defaultInFingerprints=false;
                // Every fingerprint must name a key of ruleSnapshots, and the version's default
                // must be one of its own fingerprints.
                for(int j=0;j<fingerprints.length();j++){ String fingerprint=fingerprints.getString(j); if(!rules.has(fingerprint)) throw new CatalogException("versions","版本引用了不存在的规则快照"); if(fingerprint.equals(defaultRule)) defaultInFingerprints=true; }
                if(!defaultInFingerprints) throw new CatalogException("versions","默认快照不在版本指纹中");
                JSONArray contentVersions=version.getJSONArray("contentVersions");
                if(contentVersions.length()>16) throw new CatalogException("versions","已知内容格式数量异常");
                Set<Integer> contentSeen=new HashSet<>();
                for(int j=0;j<contentVersions.length();j++){
                    Object content=contentVersions.get(j);
                    // The instanceof test means only JSON integers that parse as Integer count;
                    // values must lie within 0..1000 and appear once per version.
                    if(!(content instanceof Integer)||((Integer)content)<0||((Integer)content)>1000||!contentSeen.add((Integer)content))
                        throw new CatalogException("versions","已知内容格式无效或重复");
                }
                String generation=version.getString("generation");
                if(!generation.equals("current")&&!generation.equals("previous")) throw new CatalogException("versions","版本代别无效");
                if(generation.equals("previous")) previousRules.add(defaultRule);
                // latest must appear in the table and belong to the "current" generation.
                if(v.equals(latest)){ if(!generation.equals("current")) throw new CatalogException("latest","最新版本必须属于当前一代"); sawLatest=true; }
            }
            if(!sawLatest) throw new CatalogException("latest","最新版本不在版本表中");
            JSONObject layers=catalog.getJSONObject("contentLayers");
            if(layers.length()==0||layers.length()>MAX_LAYERS) throw new CatalogException("layers","内容层数量异常");
            Iterator<String> layerIds=layers.keys();
            while(layerIds.hasNext()){
                String layerId=layerIds.next(); JSONObject layer=layers.getJSONObject(layerId);
                // Layer ids are 1 to 9 decimal digits, and each layer's manifest hash is 64-char
                // hex.
                if(!layerId.matches("[0-9]{1,9}")||!hex(layer.getString("manifest"),64)) throw new CatalogException("layers","内容层登记无效");
                manifestSize(layer,"layers");
            }
            String currentLayer=catalog.getString("currentLayer");
            if(!layers.has(currentLayer)) throw new CatalogException("layers","当前内容层不存在");
            // This is tested before getJSONArray so a missing or non-array fillers reports code
            // "fillers" rather than "format".
            if(!catalog.has("fillers")||!(catalog.get("fillers") instanceof JSONArray)) throw new CatalogException("fillers","补齐清单缺失");
            Set<String> fillerSources=checkFillers(catalog.getJSONArray("fillers"),rules,context);
            // For example, if version 1.0.0 is "previous" with default snapshot F, some filler
            // must have snapshot F.
            for(String previous:previousRules) if(!fillerSources.contains(previous)) throw new CatalogException("fillers","更早一代的版本没有登记补齐清单");
            return new Catalog(revision,latest,currentLayer,catalog);
        } catch(JSONException error){throw new CatalogException("format","回放目录字段缺失或类型错误");}
    }
    /**
     * Declared manifest sizes must be 1..MAX_MANIFEST_BYTES; the compressed size may go 1024 bytes
     * higher because deflate can slightly expand data that does not compress.
     */
    private static void manifestSize(JSONObject o,String code) throws IOException,JSONException{
        long bytes=o.getLong("manifestBytes"),z=o.getLong("manifestZBytes");
        if(bytes<1||bytes>MAX_MANIFEST_BYTES||z<1||z>MAX_MANIFEST_BYTES+1024) throw new CatalogException(code,"清单大小登记无效");
    }
    /**
     * Returns the set of snapshot ids that have a filler. Each filler must match the current core,
     * target an existing snapshot and be the only filler for it, and each of its files must be a
     * unique rule-scope path whose "from" names an existing snapshot.
     */
    private static Set<String> checkFillers(JSONArray fillers,JSONObject rules,Context ctx) throws IOException,JSONException{
        if(fillers.length()>MAX_FILLERS) throw new CatalogException("fillers","补齐清单数量异常");
        Set<String> snapshots=new HashSet<>();
        for(int i=0;i<fillers.length();i++){
            JSONObject filler=fillers.getJSONObject(i);
            if(!filler.getString("core").equals(ctx.coreSha256)) throw new CatalogException("fillers","补齐清单与当前核心不符");
            String snapshotId=filler.getString("snapshot");
            if(!rules.has(snapshotId)) throw new CatalogException("fillers","补齐清单引用了不存在的规则快照");
            if(!snapshots.add(snapshotId)) throw new CatalogException("fillers","同一规则快照登记了多份补齐清单");
            JSONArray files=filler.getJSONArray("files");
            if(files.length()>MAX_FILLER_FILES) throw new CatalogException("fillers","补齐文件数量异常");
            Set<String> paths=new HashSet<>();
            for(int j=0;j<files.length();j++){
                JSONObject file=files.getJSONObject(j);
                String filePath=path(file.getString("path"));
                // Paths are unique within one filler only; the paths set is rebuilt for each
                // filler.
                if(!inRuleScope(filePath)||!paths.add(filePath)) throw new CatalogException("fillers","补齐文件不在规则范围或重复");
                if(!hex(file.getString("sha256"),64)||!rules.has(file.getString("from"))) throw new CatalogException("fillers","补齐文件登记无效");
                String reason=file.getString("reason"); if(reason.isEmpty()||reason.length()>200) throw new CatalogException("fillers","补齐原因无效");
            }
        }
        return snapshots;
    }
    /**
     * Accepts only relative forward-slash paths and returns the input unchanged. It rejects a
     * leading slash, backslash, empty segments, a trailing slash, colon and NUL;
     * "csv_logic/units.csv" passes, while "a/./b" and "csv_logic/.hidden" fail.
     */
    public static String path(String value)throws IOException{
        if(value==null||value.isEmpty()||value.length()>512||value.startsWith("/")||value.contains("\\")||value.contains("//")||value.endsWith("/")||value.contains(":")||value.indexOf(0)>=0) throw new CatalogException("path","资源路径异常");
        // Any segment starting with a dot is rejected, which also covers "." and "..".
        for(String c:value.split("/")) if(c.isEmpty()||c.equals("..")||c.equals(".")||c.startsWith(".")) throw new CatalogException("path","资源路径越界");
        String lower=value.toLowerCase(Locale.ROOT);
        // The suffix test runs on a Locale.ROOT lowercase copy, so "Mod.JAR" is rejected; only the
        // final suffix counts, so "x.jar.txt" passes.
        for(String bad:new String[]{".dex",".jar",".so",".apk",".js",".lua",".py",".exe",".dll"}) if(lower.endsWith(bad)) throw new CatalogException("path","资源包含执行代码");
        return value;
    }
    /**
     * Separates the two manifest kinds: rule snapshots hold the csv_logic tree plus these two
     * files, and content layers hold everything else.
     */
    public static boolean inRuleScope(String p){return p.startsWith("csv_logic/")||p.equals("data_manifest.toml")||p.equals("assets.scdb");}
    /**
     * kind and id must equal what the caller expects, and the bytes must be canonical exactly as
     * for catalogs; version is returned without format checks.
     */
    public static Manifest verifyManifest(byte[] bytes,String kind,String id)throws IOException{
        if(bytes==null||bytes.length==0||bytes.length>MAX_MANIFEST_BYTES) throw new CatalogException("size","回放清单大小异常");
        try{
            JSONObject o=new JSONObject(new String(bytes,StandardCharsets.UTF_8));
            if(!Arrays.equals(canonical(o),bytes)) throw new CatalogException("canonical","回放清单不是规范化形式");
            String k=o.getString("kind"); if(!k.equals(kind)) throw new CatalogException("kind","清单类型不符");
            boolean rule=k.equals("rule-snapshot");
            if(!rule&&!k.equals("content-layer")) throw new CatalogException("kind","清单类型未知");
            // A numeric id fails the instanceof test even if it would print the same as the
            // expected id.
            if(!(o.get("id") instanceof String)||!((String)o.get("id")).equals(id)) throw new CatalogException("id","清单标识与目录不符");
            String manifestId=(String)o.get("id"); JSONArray fs=o.getJSONArray("files");
            // For example, 5000 files pass for a rule snapshot but fail for a content layer.
            if(fs.length()==0||fs.length()>MAX_FILES_PER_MANIFEST||(!rule&&fs.length()>MAX_LAYER_FILES)) throw new CatalogException("files","清单文件数量异常");
            long limit=rule?MAX_RULE_TOTAL:MAX_LAYER_TOTAL;
            Entry[] entries=new Entry[fs.length()]; Set<String> names=new HashSet<>(); long total=0;
            for(int i=0;i<fs.length();i++){
                JSONObject f=fs.getJSONObject(i); String p=path(f.getString("path"));
                long b=f.getLong("bytes"),z=f.getLong("zbytes"); String s=f.getString("sha256");
                if(!names.add(p)) throw new CatalogException("files","清单含重复路径");
                // A rule snapshot may list only rule-scope paths and a content layer only non-rule
                // paths; a single misplaced file fails with "scope".
                if(rule!=inRuleScope(p)) throw new CatalogException("scope","文件不属于该清单的路径范围");
                if(b<0||b>MAX_RULE_FILE||z<0||z>MAX_RULE_FILE+1024||!hex(s,64)) throw new CatalogException("files","清单文件登记无效");
                // addExact turns an overflowing sum into ArithmeticException, which the catch maps
                // to "format"; the running total is held to 64 MiB for rules and 256 MiB for
                // layers.
                total=Math.addExact(total,b); if(total>limit) throw new CatalogException("files","清单总量超出上限");
                entries[i]=new Entry(p,b,s,z);
            }
            String inv=o.optString("inventorySha256","");
            // Rule snapshots must carry a 64-char inventory hash, which content layers may omit.
            if(rule&&!hex(inv,64)) throw new CatalogException("inventory","规则快照缺少清单摘要");
            Entry publicContext=null;
            if(rule){
                // publicContext is forbidden in rule snapshots and required in content layers,
                // where it becomes an Entry at PUBLIC_CONTEXT_PATH.
                if(o.has("publicContext")) throw new CatalogException("scope","规则快照不应含公共定义");
            }else{
                JSONObject context=o.getJSONObject("publicContext");
                long b=context.getLong("bytes"), z=context.getLong("zbytes");
                if(b<1||b>MAX_PUBLIC_CONTEXT||z<1||z>MAX_PUBLIC_CONTEXT+1024||!hex(context.getString("sha256"),64))
                    throw new CatalogException("public_context","公共定义登记无效");
                publicContext=new Entry(PUBLIC_CONTEXT_PATH,b,context.getString("sha256"),z);
            }
            return new Manifest(k,manifestId,o.getString("version"),entries,total,inv,publicContext);
        }catch(JSONException|ArithmeticException error){throw new CatalogException("format","回放清单字段缺失或类型错误");}
    }
    /**
     * Rebuilds a path → {bytes, sha256} object from the entries, leaving out assets.scdb, and
     * hashes its canonical form. zbytes is excluded, so recompressing the files leaves the result
     * unchanged; the result has the same format as Manifest.inventorySha256.
     */
    public static String inventorySha256(Manifest m)throws IOException{
        try{JSONObject inventory=new JSONObject();
            for(Entry entry:m.files) if(!entry.path.equals("assets.scdb")) inventory.put(entry.path,new JSONObject().put("bytes",entry.bytes).put("sha256",entry.sha256));
            return sha256(canonical(inventory));
        }catch(JSONException error){throw new CatalogException("format","规则清单无法汇总");}
    }
    /**
     * In-memory check. The compressed length must equal zbytes, and the zlib stream must inflate
     * to exactly bytes with no trailing data and a matching lowercase SHA-256.
     */
    public static byte[] verifyObject(byte[] compressed,long zbytes,long bytes,String sha)throws IOException{
        if(compressed==null||compressed.length!=zbytes) throw new CatalogException("object","对象压缩长度不符");
        // The upper bound keeps the inflated data within what a single Java byte array can hold.
        if(bytes<0||bytes>Integer.MAX_VALUE-8||!hex(sha,64)) throw new CatalogException("object","对象登记无效");
        Inflater inflater=new Inflater();
        try{
            // Initial capacity is min(bytes, 1 MiB), so a large declared size does not allocate up
            // front.
            inflater.setInput(compressed);ByteArrayOutputStream out=new ByteArrayOutputStream((int)Math.min(bytes,1<<20));
            byte[] buffer=new byte[65536];long written=0;
            while(!inflater.finished()){
                int count=inflater.inflate(buffer);
                // No output while all input is consumed means the stream is truncated; preset
                // dictionaries are refused; otherwise the loop retries.
                if(count==0){
                    if(inflater.needsInput()||inflater.needsDictionary()) throw new CatalogException("object","对象压缩流不完整");
                    continue;
                }
                // Checked before buffering, so data that expands past the declared size stops as
                // soon as it passes it instead of after a full inflate.
                written+=count;if(written>bytes) throw new CatalogException("object","对象解压后超出登记长度");
                out.write(buffer,0,count);
            }
            // Bytes left after the end of the zlib stream are rejected, so the whole compressed
            // object must be one stream.
            if(inflater.getRemaining()!=0) throw new CatalogException("object","对象压缩流含多余数据");
            if(written!=bytes) throw new CatalogException("object","对象解压长度不符");
            byte[] raw=out.toByteArray();if(!sha256(raw).equals(sha)) throw new CatalogException("object","对象内容摘要不符");return raw;
        }catch(DataFormatException error){throw new CatalogException("object","对象压缩流损坏");}finally{inflater.end();}
    }

    /** 流式把一个压缩对象解压到 outputFile 并校验长度与摘要；解压开始后任一失败即删除输出再抛错。 */
    public static void verifyObjectFile(File compressedFile,long zbytes,long bytes,String sha,File outputFile,BooleanSupplier cancelled)throws IOException{
        // The compressed file's length must equal zbytes before anything is opened.
        if(compressedFile==null||!compressedFile.isFile()||compressedFile.length()!=zbytes)throw new CatalogException("object","对象压缩长度不符");
        // There is no in-memory limit on bytes here, because output is streamed to the file.
        if(bytes<0||!hex(sha,64))throw new CatalogException("object","对象登记无效");
        boolean complete=false;Inflater inflater=new Inflater();
        // Opening FileOutputStream creates or truncates outputFile, so any earlier content is gone
        // once inflation starts.
        try(FileInputStream input=new FileInputStream(compressedFile);FileOutputStream output=new FileOutputStream(outputFile)){
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            byte[] in=new byte[65536],out=new byte[65536];long written=0;
            while(!inflater.finished()){
                // Cancellation is polled once per loop pass and fails with code "stopped", which
                // also deletes the output.
                if(cancelled!=null&&cancelled.getAsBoolean())throw new CatalogException("stopped","校验已停止");
                // A new chunk is read only when the inflater has used up the last one; end of file
                // before the stream finishes means a truncated object.
                if(inflater.needsInput()){int n=input.read(in);if(n<0)throw new CatalogException("object","对象压缩流不完整");inflater.setInput(in,0,n);}
                int produced=inflater.inflate(out);
                // Zero output without a dictionary request just loops, and the next pass feeds
                // more input.
                if(produced==0){if(inflater.needsDictionary())throw new CatalogException("object","对象压缩流需要字典");continue;}
                written+=produced;if(written>bytes)throw new CatalogException("object","对象解压后超出登记长度");
                digest.update(out,0,produced);output.write(out,0,produced);
            }
            // Both input still held in the inflater and any further byte in the file count as
            // trailing data.
            if(inflater.getRemaining()!=0||input.read()!=-1)throw new CatalogException("object","对象压缩流含多余数据");
            if(written!=bytes)throw new CatalogException("object","对象解压长度不符");
            // The digest is formatted as lowercase two-digit hex, the same form hex() accepts, so
            // an uppercase sha could never match.
            StringBuilder actual=new StringBuilder();for(byte value:digest.digest())actual.append(String.format("%02x",value&0xff));
            if(!actual.toString().equals(sha))throw new CatalogException("object","对象内容摘要不符");
            // 返回前把输出刷到磁盘。
            output.getFD().sync();complete=true;
        }catch(DataFormatException error){throw new CatalogException("object","对象压缩流损坏");}
        catch(NoSuchAlgorithmException error){throw new IllegalStateException(error);}
        finally{inflater.end();if(!complete)outputFile.delete();}
    }

    /** 流式哈希普通文件，不整体读入内存。 */
    public static String sha256Of(File file)throws IOException{
        // Reads in 64 KiB chunks, so memory use stays constant whatever the file size; the result
        // is 64 lowercase hex chars.
        try(FileInputStream input=new FileInputStream(file)){
            MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[65536];int n;
            while((n=input.read(buffer))!=-1)digest.update(buffer,0,n);
            StringBuilder builder=new StringBuilder();for(byte value:digest.digest())builder.append(String.format("%02x",value&0xff));return builder.toString();
        }catch(NoSuchAlgorithmException error){throw new IllegalStateException(error);}
    }

    /**
     * Returns SHA-256 as 64 lowercase hex chars, the form hex(value, 64) accepts and the form
     * manifests record.
     */
    public static String sha256(byte[] value){try{MessageDigest d=MessageDigest.getInstance("SHA-256");StringBuilder b=new StringBuilder();for(byte x:d.digest(value))b.append(String.format("%02x",x&0xff));return b.toString();}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    /**
     * Reads to end of stream and fails with "size" once the total would pass limit; for example,
     * with limit MAX_CATALOG_BYTES an input of 512 KiB plus one byte is rejected. The stream is
     * not closed here.
     */
    public static byte[] read(InputStream input,int limit)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1){if(out.size()+count>limit)throw new CatalogException("size","读取内容超出上限");out.write(buffer,0,count);}return out.toByteArray();}
    /**
     * Wraps a byte array as an InputStream, for example to pass it to read.
     */
    static InputStream stream(byte[] value){return new ByteArrayInputStream(value);}
}
