/*
 * Builds the execution plan for a hot replay by merging a rule snapshot, optional filler files and
 * an optional content layer into one path-to-object composition. Every path may come from exactly
 * one source; a duplicate path throws a plan conflict. Objects are collected by hash into
 * `required`, and those not in `localOrPending` form `missing`, whose emptiness decides
 * `complete`. The resulting `Plan` is what `ReplayHotMaterialize.apply` consumes. The helpers
 * compare two plans, order downloads by compressed size, and count files per source.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplayHotPlan {
    public enum Source { RULE_SNAPSHOT, FILLER, CONTENT_LAYER }

    public static final class Needed {
        /**
         * `bytes` is the exact length checked on copy; `zbytes` is the download size used for
         * totals and `bySize` ordering.
         */
        public final String sha256; public final long bytes, zbytes;
        Needed(String h,long b,long z){sha256=h;bytes=b;zbytes=z;}
    }

    /** A runtime file supplied in addition to the rule snapshot. */
    public static final class Filler {
        public final String path; public final ReplayHotCatalog.Entry entry; public final String reason;
        public Filler(String path,ReplayHotCatalog.Entry entry,String reason){this.path=path;this.entry=entry;this.reason=reason;}
    }

    public static final class Item {
        public final String path,sha256; public final Source source;
        Item(String path,String sha256,Source source){this.path=path;this.sha256=sha256;this.source=source;}
    }

    /** Execution plan built after path conflict checks. */
    public static final class Plan {
        public final String id; public final Map<String,Item> composition;
        public final Map<String,Needed> required,missing; public final long missingBytes,missingZBytes,requiredBytes;
        /** Optional public definition from the content layer. */
        public final Item publicContext;
        Plan(Map<String,Item> composition,Map<String,Needed> required,Map<String,Needed> missing){
            this(composition,required,missing,null);
        }
        Plan(Map<String,Item> composition,Map<String,Needed> required,Map<String,Needed> missing,
                Item publicContext){
            this.publicContext=publicContext;
            this.composition=composition;this.required=required;this.missing=missing;
            // Totals are summed per unique hash: two missing objects of 10 and 20 zbytes give
            // `missingZBytes` 30.
            long z=0,b=0,rb=0; for(Needed n:missing.values()){z+=n.zbytes;b+=n.bytes;} for(Needed n:required.values()) rb+=n.bytes;
            missingZBytes=z;missingBytes=b;requiredBytes=rb;
            StringBuilder joined=new StringBuilder();
            // `id` hashes each composition path with its object hash in path order, then the public
            // context's hash, so plans that produce different files have different ids.
            for(Item item:new TreeMap<>(composition).values()) joined.append(item.path).append('\0').append(item.sha256).append('\n');
            if(publicContext!=null) joined.append(publicContext.sha256);
            id=ReplayHotCatalog.sha256(joined.toString().getBytes(StandardCharsets.UTF_8));
        }
        public boolean complete(){return missing.isEmpty();}
        /** Hash over core, base, composition and the selected public context. */
        public String identity(String core,String base){
            try {
                JSONObject files=new JSONObject();
                for(Map.Entry<String,Item> e:composition.entrySet()) files.put(e.getKey(),e.getValue().sha256);
                JSONObject j=new JSONObject().put("core",core).put("base",base).put("files",files);
                if(publicContext!=null) j.put("publicContext",publicContext.sha256);
                return ReplayHotCatalog.sha256(ReplayHotCatalog.canonical(j));
            } catch(JSONException e){throw new IllegalStateException(e);}
        }
    }

    private ReplayHotPlan(){}

    public static Plan plan(ReplayHotCatalog.Manifest rules,ReplayHotCatalog.Manifest content,
            List<Filler> fillers,Set<String> localOrPending) throws IOException {
        if(rules==null || !rules.kind.equals("rule-snapshot")) throw conflict("缺少规则快照");
        if(content!=null && !content.kind.equals("content-layer")) throw conflict("内容层类型不符");
        // `composition` is sorted by path, while `required` keeps first-seen order: rules, then
        // fillers, then content, then public context.
        Map<String,Item> composition=new TreeMap<>(); Map<String,Needed> required=new LinkedHashMap<>();
        Item publicContext=null;
        for(ReplayHotCatalog.Entry e:rules.files) put(composition,required,e,Source.RULE_SNAPSHOT);
        if(fillers!=null) for(Filler f:fillers) {
            if(composition.containsKey(f.path)) throw conflict("补齐文件与规则快照路径冲突："+f.path);
            // A filler must be in rule scope and its declared path must equal its entry's path, so
            // it cannot be registered under another name.
            if(!ReplayHotCatalog.inRuleScope(f.path) || !f.path.equals(f.entry.path)) throw conflict("补齐文件不在规则范围："+f.path);
            put(composition,required,f.entry,Source.FILLER);
        }
        if(content!=null) {
            for(ReplayHotCatalog.Entry e:content.files) {
                if(composition.containsKey(e.path)) throw conflict("内容层与规则来源路径冲突："+e.path);
                put(composition,required,e,Source.CONTENT_LAYER);
            }
            // Validation of the content layer's public definition happens after its files are
            // added, so a layer without one fails regardless of its files.
            if(content.publicContext==null) throw conflict("内容层缺少公共定义");
            registerObject(required,content.publicContext);
            // The public definition is registered as required but kept out of `composition`, so
            // `apply` copies it separately.
            publicContext=new Item(content.publicContext.path,content.publicContext.sha256,Source.CONTENT_LAYER);
        }
        Map<String,Needed> missing=new LinkedHashMap<>();
        // Objects already local or pending are left out; the rest keep `required`'s order.
        for(Map.Entry<String,Needed> e:required.entrySet()) if(!localOrPending.contains(e.getKey())) missing.put(e.getKey(),e.getValue());
        return new Plan(Collections.unmodifiableMap(composition),Collections.unmodifiableMap(required),
                Collections.unmodifiableMap(missing),publicContext);
    }

    private static void put(Map<String,Item> composition,Map<String,Needed> required,ReplayHotCatalog.Entry e,Source s)
            throws IOException {
        if(composition.get(e.path)!=null) throw conflict("同一路径出现多个来源："+e.path);
        composition.put(e.path,new Item(e.path,e.sha256,s)); registerObject(required,e);
    }

    private static void registerObject(Map<String,Needed> required,ReplayHotCatalog.Entry e) throws IOException {
        Needed old=required.get(e.sha256);
        // Two paths with the same hash share one `Needed`; the same hash with a different `bytes`
        // or `zbytes` is a conflict.
        if(old==null) required.put(e.sha256,new Needed(e.sha256,e.bytes,e.zbytes));
        else if(old.bytes!=e.bytes || old.zbytes!=e.zbytes) throw conflict("同一对象登记了不同长度："+e.sha256);
    }

    private static ReplayHotCatalog.CatalogException conflict(String message){
        return new ReplayHotCatalog.CatalogException("plan",message);
    }

    /** True when the fresh plan misses an object that the reviewed plan did not list as missing. */
    public static boolean needsReconfirm(Plan reviewed,Plan fresh){
        // Only newly missing hashes matter; a fresh plan missing fewer objects than the reviewed
        // one returns false.
        for(String hash:fresh.missing.keySet()) if(!reviewed.missing.containsKey(hash)) return true;
        return false;
    }

    /** Largest downloads first. */
    public static List<Needed> bySize(Plan plan){
        List<Needed> out=new ArrayList<>(plan.missing.values());
        // Descending by `zbytes`; the sort is stable, so ties keep `missing`'s order.
        Collections.sort(out,(a,b)->Long.compare(b.zbytes,a.zbytes));
        return out;
    }

    /** Aggregate composition sources for preflight display. */
    public static Map<String,Integer> countBySource(Plan plan){
        Map<String,Integer> out=new HashMap<>();
        // Keys are enum names, and a source with no files is absent rather than mapped to zero.
        for(Item item:plan.composition.values()) out.merge(item.source.name(),1,Integer::sum);
        return out;
    }
}
