/*
 * Exports solo-session photos in two stages. prepare checks the request and the activation
 * profile. Inside one database transaction it re-encrypts each requested photo under a per-export
 * identity into a fresh cache directory, and returns a Snapshot. write decrypts those copies into
 * a user-chosen destination as one JPEG, a ZIP, or separate files in a new folder, then reports
 * counts as JSON. write always discards the snapshot, so each Snapshot can be written once.
 */
package app.teldara.core

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class SoloExport(private val context: Context, private val archive: LocalArchive) {
    /**
     * A getter, so mkdirs runs on every access and recreates the directory if it was deleted.
     */
    private val root: File get() = File(context.cacheDir,"solo-export").apply { mkdirs() }
    data class Item(val name:String,val file:File,val identity:String,val photoId:String)
    data class Snapshot(val directory:File,val items:List<Item>,val mode:String)
    fun prepare(ids:List<String>,mode:String):Snapshot{
        /**
         * Ids must be non-empty and unique; for example ["a","a"] fails because 1 distinct id is
         * not 2.
         */
        require(mode in listOf("JPEG","ZIP","FOLDER")&&ids.isNotEmpty()&&ids.size==ids.distinct().size)
        if(mode=="JPEG")require(ids.size==1)
        /**
         * A missing profile setting gives ACTIVATION_REQUIRED, and any kind other than SOLO gives
         * SOLO_ONLY.
         */
        if(JSONObject(archive.setting("profile")?:throw IllegalStateException("ACTIVATION_REQUIRED")).getString("kind")!="SOLO")throw IllegalStateException("SOLO_ONLY")
        // drop export snapshots older than a day
        root.listFiles()?.filter{System.currentTimeMillis()-it.lastModified()>86_400_000}?.forEach{it.deleteRecursively()}
        /**
         * The random name separates concurrent exports and also feeds the seal identities and the
         * exported folder name.
         */
        val directory=File(root,UUID.randomUUID().toString()).apply{check(mkdirs())}
        /**
         * If any id fails, the partial directory is deleted and the error is rethrown; the
         * transaction is ended on every path.
         */
        val items=mutableListOf<Item>();val db=archive.db;db.beginTransaction()
        try{for((n,id)in ids.withIndex()){
            db.rawQuery("SELECT f.file_id,f.layers,p.number FROM photos f JOIN points p ON p.id=f.point_id JOIN sessions s ON s.id=p.session_id WHERE f.id=? AND s.kind='SOLO' AND f.is_current=1 AND f.cleaned=0 AND p.cancelled=0",arrayOf(id)).use{
                // Layers must be exactly "{}", so a photo with pending edits blocks the whole
                // export.
                if(!it.moveToFirst())throw IllegalStateException("LOCAL_PHOTO_MISSING");if(it.getString(1)!="{}")throw IllegalStateException("RESOLVE_EDIT_DRAFTS")
                // A point number of 7 and an id of "abcdef123456" give point_007_abcdef12.jpg; the
                // copy is sealed as "n.gcm", with n as its list position.
                val name="point_${it.getInt(2).toString().padStart(3,'0')}_${id.take(8)}.jpg";val identity="export:${directory.name}:$id";val output=File(directory,"$n.gcm");KeyVault.durableWrite(output,archive.vault.seal(archive.vault.readPhoto(it.getString(0)),identity));items+=Item(name,output,identity,id)}};db.setTransactionSuccessful()
        }catch(error:Exception){directory.deleteRecursively();throw error}finally{db.endTransaction()}
        return Snapshot(directory,items,mode)
    }
    fun write(snapshot:Snapshot,destination:Uri):JSONObject{
        val resolver=context.contentResolver;val failed=JSONArray();var saved=0;var orphan=false;var tree:Uri?=null
        // Any exception deletes the created folder, or the destination in JPEG/ZIP mode, and is
        // rethrown as EXPORT_WRITE_FAILED.
        return try{
            if(snapshot.mode!="FOLDER"){
                resolver.openOutputStream(destination,"w")?.use{output->
                    if(snapshot.mode=="JPEG"){val item=snapshot.items.single();output.write(archive.vault.open(item.file.readBytes(),item.identity))}
                    else ZipOutputStream(output).use{zip->snapshot.items.forEach{item->zip.putNextEntry(ZipEntry(item.name).apply{time=0});zip.write(archive.vault.open(item.file.readBytes(),item.identity));zip.closeEntry()}}
                }?:throw IllegalStateException("EXPORT_WRITE_FAILED");saved=snapshot.items.size
            } else {
                val parent=DocumentsContract.buildDocumentUriUsingTree(destination,DocumentsContract.getTreeDocumentId(destination))
                val folder=DocumentsContract.createDocument(resolver,parent,DocumentsContract.Document.MIME_TYPE_DIR,"TeldaRa_${snapshot.directory.name.take(8)}")?.also{tree=it}?:throw IllegalStateException("EXPORT_WRITE_FAILED")
                // stop at the first item that cannot be written; it and the rest are reported as failed
                for(item in snapshot.items){
                    val document=try{DocumentsContract.createDocument(resolver,folder,"image/jpeg",item.name)}catch(e:Exception){null}?:break
                    // If the write fails, the code tries to delete the half-written document;
                    // partialMayRemain becomes true if that delete returns false or throws.
                    try{resolver.openOutputStream(document,"w")?.use{it.write(archive.vault.open(item.file.readBytes(),item.identity))}?:throw IllegalStateException("EXPORT_WRITE_FAILED");saved++}
                    catch(e:Exception){orphan=orphan||runCatching{!DocumentsContract.deleteDocument(resolver,document)}.getOrDefault(true);break}
                }
                // With 5 items and saved=2, the photo ids of items 3 to 5 are reported as failed.
                snapshot.items.drop(saved).forEach{failed.put(it.photoId)}
            }
            JSONObject().put("cancelled",false).put("saved",saved).put("failed",failed).put("partialMayRemain",orphan)
        }catch(error:Exception){(tree ?: if(snapshot.mode=="FOLDER")null else destination)?.let{runCatching{DocumentsContract.deleteDocument(resolver,it)}};throw IllegalStateException("EXPORT_WRITE_FAILED",error)}finally{discard(snapshot)}
    }
    /**
     * write calls this in its finally block, so a Snapshot cannot be written twice.
     */
    fun discard(snapshot:Snapshot){snapshot.directory.deleteRecursively()}
}
