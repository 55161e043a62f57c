/*
 * Materializes a fully downloaded replay plan into the `update` run directory by copying each
 * verified object to its composition path. It then writes a composition record. `sources` builds
 * the lookup that `apply` uses to find each object's local file by hash and length. `apply` first
 * deletes the old rule outputs. It copies each file in sorted path order through `copyVerified`,
 * then places the optional public definition beside `update`. Only after all copies succeed does
 * it write the record through `writeRecord`, which `readRecord` can later parse.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplayHotMaterialize {
    /**
     * Record file inside `update`, written last by `apply` so that its presence follows a
     * completed copy of every listed file.
     */
    public static final String RECORD = ".hot-composition.json";

    public interface Sources { File locate(String sha256, long bytes); }

    /**
     * `files` counts composition entries only, while `bytes` also includes the public definition's
     * length when one is copied.
     */
    public static final class Result {
        public final int files;
        public final long bytes;
        public final Map<String, String> composition;
        public final String publicContext;
        Result(int f,long b,Map<String,String> c,String p){files=f;bytes=b;composition=c;publicContext=p;}
    }

    /**
     * Both exception types carry the object hash so a caller can tell which object to fetch again.
     */
    public static final class SourceMissing extends IOException {
        public final String sha256;
        SourceMissing(String sha256,String path){super("回放对象缺少本地来源："+path);this.sha256=sha256;}
    }

    public static final class SourceDamaged extends IOException {
        public final String sha256;
        SourceDamaged(String sha256,String path){super("回放对象内容已损坏："+path);this.sha256=sha256;}
    }

    private ReplayHotMaterialize(){}

    /** Looks up an object in the store first, then in the base index. */
    public static Sources sources(ReplayHotStore current, ReplayHotBase.Index oldKeptAssets) {
        // The store wins over the base index; a store hit whose file cannot be resolved yields
        // null rather than falling through to the index.
        return (sha256,bytes)->{
            if(current!=null && current.has(sha256,bytes)) {
                try { return current.file(sha256); } catch(IOException ignored) { return null; }
            }
            if(oldKeptAssets!=null) {
                File file=oldKeptAssets.files.get(sha256);
                // A base-index file is accepted only if it still exists as a regular file with
                // exactly the planned length, so a truncated leftover counts as missing.
                if(file!=null && file.isFile() && file.length()==bytes) return file;
            }
            return null;
        };
    }

    public static Result apply(ReplayHotPlan.Plan complete, Sources sources, File update) throws IOException {
        // Materializing requires an empty `missing` map; otherwise some object could have no
        // source.
        if(!complete.complete()) throw new IOException("回放内容尚未下载完整，不能物化");
        if(!update.isDirectory() || Files.isSymbolicLink(update.toPath())) throw new IOException("运行目录 update 无效");
        // Old rule outputs are cleared before any copy, so a later failure leaves `update` without
        // them rather than mixing old and new rules.
        removeFile(new File(update,RECORD), update);
        removeTree(new File(update,"csv_logic"), update);
        removeFile(new File(update,"data_manifest.toml"), update);
        removeFile(new File(update,"assets.scdb"), update);
        Map<String,String> composition=new TreeMap<>();
        int files=0; long bytes=0;
        // Iterating a sorted copy makes the copy order, and the point where a failure stops,
        // deterministic by path.
        for(ReplayHotPlan.Item item:new TreeMap<>(complete.composition).values()) {
            String path=ReplayHotCatalog.path(item.path);
            // Lengths come from `required`, keyed by hash, so two paths sharing one object are
            // both checked against the same length.
            ReplayHotPlan.Needed needed=complete.required.get(item.sha256);
            if(needed==null) throw new IOException("运行组合引用了计划之外的对象："+path);
            File source=sources.locate(item.sha256,needed.bytes);
            if(source==null) throw new SourceMissing(item.sha256,path);
            File target=destination(update,path);
            bytes+=copyVerified(source,target,item.sha256,needed.bytes,path);
            composition.put(path,item.sha256); files++;
        }
        String publicContext=null;
        if(complete.publicContext!=null) {
            ReplayHotPlan.Needed needed=complete.required.get(complete.publicContext.sha256);
            if(needed==null) throw new IOException("公共定义引用了计划之外的对象");
            File source=sources.locate(complete.publicContext.sha256,needed.bytes);
            if(source==null) throw new SourceMissing(complete.publicContext.sha256,"public-context.json");
            // The public definition is written beside the update directory.
            File parent=update.getAbsoluteFile().getParentFile();
            if(parent==null || Files.isSymbolicLink(parent.toPath())) throw new IOException("运行目录无效");
            File staged=new File(parent,"public-context.json");
            if(Files.isSymbolicLink(staged.toPath()) || staged.isDirectory()) throw new IOException("公共定义目标无效");
            bytes+=copyVerified(source,staged,complete.publicContext.sha256,needed.bytes,"public-context.json");
            publicContext=complete.publicContext.sha256;
        }
        writeRecord(update,complete,composition,publicContext);
        return new Result(files,bytes,composition,publicContext);
    }

    private static File destination(File update,String path) throws IOException {
        File target=update;
        // Each segment is checked as it is appended, so a link anywhere along `a/b/c` is rejected
        // before `mkdirs` could follow it.
        for(String segment:path.split("/")) {
            target=new File(target,segment);
            if(Files.isSymbolicLink(target.toPath())) throw new IOException("运行目录含符号链接："+path);
        }
        if(target.isDirectory()) throw new IOException("目标路径已是目录："+path);
        File parent=target.getParentFile();
        // The second `isDirectory` covers another writer creating the directory between the check
        // and `mkdirs`.
        if(!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) throw new IOException("运行目录不可用："+path);
        // Ancestors are checked again after creation up to `update`, catching a directory that
        // turned into a link meanwhile.
        for(File walk=parent;walk!=null && !walk.equals(update);walk=walk.getParentFile())
            if(Files.isSymbolicLink(walk.toPath())) throw new IOException("运行目录含符号链接："+path);
        return target;
    }

    private static long copyVerified(File source,File target,String expectedHash,long expectedBytes,String path)
            throws IOException {
        // The temp name is hidden and sits in the target's own directory, so the final move stays
        // within one file system.
        File temp=new File(target.getParentFile(),"."+target.getName()+".hot");
        boolean success=false;
        long total=0;
        try(InputStream input=new FileInputStream(source); FileOutputStream output=new FileOutputStream(temp)) {
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            byte[] buffer=new byte[65536]; int read;
            while((read=input.read(buffer))!=-1) {
                // Length is checked while reading: with 100 bytes expected and a 150-byte read, it
                // fails at once instead of copying the excess.
                total+=read; if(total>expectedBytes) throw new SourceDamaged(expectedHash,path);
                digest.update(buffer,0,read); output.write(buffer,0,read);
            }
            if(total!=expectedBytes) throw new SourceDamaged(expectedHash,path);
            StringBuilder actual=new StringBuilder();
            // The digest is rendered as lowercase two-digit hex, so `expectedHash` must use the
            // same form to match.
            for(byte b:digest.digest()) actual.append(String.format("%02x",b&0xff));
            if(!actual.toString().equals(expectedHash)) throw new SourceDamaged(expectedHash,path);
            // Data is synced before `success` is set, so the atomic move below never publishes
            // unsynced bytes.
            output.getFD().sync();
            success=true;
        } catch(NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        finally { if(!success) temp.delete(); }
        try {
            Files.move(temp.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException e) { temp.delete(); throw e; }
        return total;
    }

    private static void writeRecord(File update,ReplayHotPlan.Plan complete,Map<String,String> composition,String publicContext)
            throws IOException {
        try {
            JSONObject files=new JSONObject();
            for(Map.Entry<String,String> entry:composition.entrySet()) files.put(entry.getKey(),entry.getValue());
            // `planId` is the plan's `id`, so the record identifies which plan produced the listed
            // files.
            JSONObject root=new JSONObject().put("planId",complete.id).put("files",files);
            if(publicContext!=null) root.put("publicContext",publicContext);
            // `canonical` output goes to a synced temporary file whose rename replaces any earlier
            // record; a failed write or rename deletes the temporary file.
            ReplayHotRuntime.writeAtomic(new File(update,RECORD), ReplayHotCatalog.canonical(root));
        } catch(JSONException e) { throw new IOException("组合记录无法生成"); }
    }

    private static void removeFile(File file,File root) throws IOException {
        if(Files.isSymbolicLink(file.toPath())) throw new IOException("运行目录含符号链接："+file.getName());
        if(file.exists() && !file.delete()) throw new IOException("旧规则无法清除："+file.getName());
    }

    /**
     * Recursion deletes children before their directory, and a link at any depth aborts the
     * removal partway through.
     */
    private static void removeTree(File file,File root) throws IOException {
        if(Files.isSymbolicLink(file.toPath())) throw new IOException("运行目录含符号链接："+file.getName());
        if(file.isDirectory()) {
            File[] children=file.listFiles();
            if(children==null) throw new IOException("旧规则目录不可读");
            for(File child:children) removeTree(child,root);
        }
        if(file.exists() && !file.delete()) throw new IOException("旧规则无法清除："+file.getName());
    }

    /** Reads the composition record from the update directory. */
    public static JSONObject readRecord(File update) throws IOException {
        try {
            // Throws `IOException` when the record is absent, and a parse failure is reported as
            // an `IOException` too.
            return new JSONObject(new String(Files.readAllBytes(new File(update,RECORD).toPath()),StandardCharsets.UTF_8));
        } catch(JSONException e) { throw new IOException("组合记录无法解析"); }
    }

    /** Composition paths in sorted order. */
    static List<String> sortedPaths(ReplayHotPlan.Plan plan) { return new ArrayList<>(new TreeMap<>(plan.composition).keySet()); }
}
