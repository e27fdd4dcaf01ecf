/*
 * Gathers static helpers for a newsreader's storage and text. It picks a writable storage root
 * once and builds the cache, download, config, temp, group and attachment directories from it.
 * Files are written and read through a shared stream copier that closes both ends, and cached
 * files are pruned by age. It also re-decodes Latin-1 strings, wraps long lines, formats sizes and
 * parses mail dates. The storage root is cached in a static field after the first lookup, so every
 * directory getter sees the same root; one Toast and one MailDateFormat are shared by all callers.
 */
package com.velterix.lib;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.mail.internet.MailDateFormat;

public class Global {
	/**
	 * Menu item ids shared by the screens; each value in this list is distinct from the others.
	 */
	public static final int MENU_ID_New = 1; 
	public static final int MENU_ID_Search = 2;
	public static final int MENU_ID_View = 3;
	public static final int MENU_ID_Update = 6;
	public static final int MENU_ID_Sync = 7;
	public static final int MENU_ID_MarkasRead = 8;
	public static final int MENU_ID_MarkasUnread = 9;
	public static final int MENU_ID_Watch = 10;
	public static final int MENU_ID_Delete = 11;
	public static final int MENU_ID_CombineDecode = 12; 
	public static final int MENU_ID_Charset = 13;
	public static final int MENU_ID_Reset = 14;
	public static final int MENU_ID_OK = 15; 
	public static final int MENU_ID_Import = 30; 
	public static final int MENU_ID_Export = 31;
	public static final int MENU_ID_DOWN = 21;
	public static final int MENU_ID_LEFT = 22;
	public static final int MENU_ID_RIGHT = 23;
	public static final int MENU_ID_TREE = 24;
	public static final int MENU_ID_UP = 20;
	public static final int MENU_ID_ThemeSwitch = 41;
	public static final int MENU_ID_GroupManager = 42;
	public static final int MENU_ID_FilterManager = 43;
	public static final int MENU_ID_Setting = 44;
	public static final int MENU_ID_About = 45;
	public static final int MENU_ID_Exit = 46;
	public static final int MENU_ID_ViewNotRead = 81;
	public static final int MENU_ID_ViewAll = 82;
	public static final int MENU_ID_ViewWatch= 83;

	/**
	 * Message codes; each value in this group differs from the others.
	 */
	public static final int WHAT_UPDATE_PROGRESS = 0x0002;
	public static final int WHAT_SYNC_START = 0x0003;
	public static final int WHAT_SYNC_PROGRESS = 0x0004;
	public static final int WHAT_DECODE_FAIL = 0x0007;
	public static final int WHAT_DECODE_DONE = 0x0008;
	public static final int WHAT_POST_DONE = 0x0009;
	public static Long LastTime=0L;
	

	/**
	 * One Toast reused by both showTextToast overloads, so a new message replaces the text of the
	 * current one instead of queueing another; it keeps the Context it was first made with.
	 */
	private static Toast toast;
	
	/**
	 * Shared parser for RFC 822 style mail dates; DateFormat objects keep parsing state, so
	 * GetDate locks on this instance.
	 */
	static MailDateFormat mailDateFormat=new MailDateFormat();  
	/**
	 * Cached storage root chosen by getExternalPath; null means not yet looked up.
	 */
	private static String external_SDCard=null;
	/**
	 * Scans /proc/mounts for a line containing "sdcard" whose mount point (second space-separated
	 * field, with /.android_secure removed) differs from primary storage. It adopts that mount
	 * only if a marker file can be created under its cache folder; otherwise, or on any exception,
	 * primary storage is used. The result is cached, so the scan runs once per process.
	 */
	public static String getExternalPath(){
		if(external_SDCard!=null) return external_SDCard;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String external_path = "";
		Runtime runtime = Runtime.getRuntime();  
		Process proc = null;
		BufferedReader  reader = null;  
		try {  
			proc = runtime.exec("cat /proc/mounts");  
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {  

				if (line.toLowerCase().contains("sdcard")) {  
					String[] tokens = line.split(" ");  
					if (tokens != null && tokens.length >= 5) {
						external_path = tokens[1].replace("/.android_secure", "");
						if (!path.equals(external_path)){
							external_SDCard = external_path;
							// external_SDCard is already set here, so this nested call returns it
							// at once without rescanning.
							File d=new File(getExternalPath()+"/.NewsReader/Cache/");
							if(!d.exists()) d.mkdirs();
							if(d.exists()){
								File f=new File(d,"write.enable");
								// A marker file that exists or can be created shows the mount is
								// writable, and break keeps this candidate as the root.
								if(f.exists()||f.createNewFile()) break;
							}
							// The write test failed: fall back to primary storage and keep
							// scanning later mount lines.
							external_SDCard=path;
						}
					}  
				}  
			}  
		} catch (Exception e) { 
			external_SDCard = path;
			e.printStackTrace(); 
		} finally {
			try {reader.close();} catch (Exception e) {}
		}  
		// No qualifying mount line was found.
		if (external_SDCard==null) external_SDCard = path;
		return external_SDCard;
	}
	/**
	 * Cache folder under the chosen root, created if missing; a failed mkdirs is not reported.
	 */
	public static File GetDir_Work(){
		File dir = new File(getExternalPath()+"/.NewsReader/Cache/");
		if (!dir.exists())	dir.mkdirs();
		return dir;
	}
	public static File GetDir_DownLoad(){
		File dir = new File(getExternalPath(),"download");
		if (!dir.exists())	dir.mkdirs();
		return dir;
	}
	/**
	 * An existing .NewsReader folder on primary storage wins even when getExternalPath picked
	 * another mount; only when it is absent is the folder created under that root.
	 */
	public static File GetDir_Config(){
		String path=Environment.getExternalStorageDirectory()+"/.NewsReader/";
		File dir = new File(path);
		if (dir.exists()) return dir;	//如果已存在，就返回
		//如果没有就在外置目录
		dir = new File(getExternalPath()+"/.NewsReader/");
		if (!dir.exists())	dir.mkdirs();
		return dir;
	}
	/**
	 * Temp and attachment folders live inside the work directory, and DeleteFile never descends
	 * into folders with these names.
	 */
	public static File GetDir_Temp(){
		File dir = new File(GetDir_Work(),DIR_Temp);
		if (!dir.exists())	dir.mkdirs();
		return dir;
	}
	/**
	 * The folder name is the group name re-decoded with the server charset, matching getGroupName
	 * rather than the raw name.
	 */
	public static File GetDir_Group(GroupInfo group){
		File dir = new File(GetDir_Work(),group.getGroupName());
		if (!dir.exists())	dir.mkdirs();
		return dir;
	}
	public static File GetDir_Att(){
		File dir = new File(GetDir_Work(),DIR_Attach);
		if (!dir.exists())	dir.mkdirs();
		return dir;
	}
	/**
	 * Recursively deletes files last modified more than day days before now, then removes
	 * subdirectories left empty; folders named Attach or Temp are skipped at any depth. The method
	 * returns true in every case. Example: day=3 gives 3*86,400,000 = 259,200,000 ms, so with now
	 * at T, any file modified before T-259,200,000 is deleted.
	 */
	public static boolean DeleteFile(File path,int day,Long now){
		if(path.exists()){
			for(File file: path.listFiles()){
				if(file.isDirectory()){
					if(file.getName().equals(Global.DIR_Attach)||file.getName().equals(Global.DIR_Temp)) continue;
					DeleteFile(file,day,now);
					if(file.listFiles().length==0) file.delete();
				}
				else{
					if(now>file.lastModified()+day*24*60*60*1000L){
						file.delete();
					}
				}	
			}
		}
		return true;
	}
	/** 
	* 删除文件夹以及目录下的文件 
	* @param dir 目标文件夹
	* @return  boolean,是否删除成功
	*/ 
	public static boolean DeleteDir(File dir){ 
	        // bea becomes false only when a plain file at this level fails to delete; the results
	        // of nested DeleteDir calls are not checked. A missing directory returns false, while
	        // one whose listFiles is null counts as success.
	        boolean bea = false;
	        if(dir.exists()){ 
	            File[] files = dir.listFiles(); 
	            if(files!=null){ 
	                bea = true;
	                for(int i=0;i<files.length;i++){ 
	                    if(files[i].isDirectory()){ 
	                        DeleteDir(files[i]); 
	                    }else{ 
	                        if(!files[i].delete())bea = false; 
	                    } 
	                } 
	            } else {
	                bea = true;
	            }
	        }
	        //如果删除子目录和文件成功，则删除文件夹,否则返回false
	        if (bea){
	            dir.delete();}
	        return bea;
	}
	/** 
	* 删除文件夹以及目录下的文件 
	* @param path 目标文件夹
	* @return  boolean,是否删除成功
	*/ 
	public static boolean DeleteDir(String path){ 
		return DeleteDir(new File(path));
	}
	public static String GetString(InputStream is){
		try {
			// to the end of the stream, which copyInputStream closes
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			copyInputStream(is, b);
			// Decodes the collected bytes as UTF-8; a read failure yields an empty string.
			return b.toString("UTF-8");
		} catch (IOException e) { 
		}
		return "";
	}
	/**
	 * Copies until read reports end of stream (-1), then closes both streams, so callers must not
	 * use either afterwards.
	 */
	public static void copyInputStream(InputStream in, OutputStream out)    
			throws IOException    
	{    
		byte[] buffer = new byte[1024];    
		int len;    

		while((len = in.read(buffer)) >= 0) {    
			out.write(buffer, 0, len);    
		}       
		in.close();    
		out.close();    
	}       
	/**
	 * Character version of the copy above, with the same contract of closing both ends; the
	 * charset is fixed by how the reader and writer were built.
	 */
	public static void copyInputStream(BufferedReader in, BufferedWriter wr)    
			throws IOException    
	{    
		char[] buffer = new char[1024];    
		int len;    

		while((len = in.read(buffer)) >= 0) {    
			wr.write(buffer, 0, len);    
		}       
		in.close();    
		wr.close();    
	}     
	/** 
	 * 保存文件,此文件必需为文本文件,否则会乱码 
	 * @param f 文件 
	 * @param content 内容 
	 * @return 是否保存成功
	 */ 
	@SuppressWarnings("resource")
	public static boolean SaveFile(File f,String content){
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(f));
			bos.write(content.getBytes());
		} catch (Exception e) {
			return false;
		}finally{
			if(bos != null){
				try {
					bos.close();
				} catch (IOException e) {} 
			}
		}
		return true;
	}  
	/**
	 * Writes each line as ISO-8859-1 bytes followed by CR LF (13, 10), so chars 0 to 255 map back
	 * to single bytes and text read as Latin-1 is stored byte for byte with network line endings.
	 * A failure deletes the partial file. The reader is left open.
	 */
	public static boolean SaveNews(File f,BufferedReader in){
		BufferedOutputStream bos = null;
		byte [] ss=new byte[2];
		ss[0]=13;ss[1]=10;
		try {
			String line;
			bos = new BufferedOutputStream(new FileOutputStream(f));
			line=in.readLine();
			while(line!=null){
				bos.write(line.getBytes("ISO-8859-1"));
				bos.write(ss);
				line=in.readLine();
			} 
		} catch (Exception e) {
			f.delete();
			return false;
		}finally{
			if(bos != null){
				try {
					bos.close();
				} catch (IOException e) {} 
			}
		}
		return true;
	}  
	/**
	 * FileWriter encodes with the platform default charset; a failed copy deletes the partial
	 * file, and copyInputStream closes both the reader and the writer.
	 */
	@SuppressWarnings("resource")
	public static boolean SaveFile(File f,BufferedReader fs){
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			copyInputStream(fs, bw);
		} catch (Exception e) {
			f.delete();
			return false;
		}finally{
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e) {} 
			}
		}
		return true;		
	} 
	/**
	 * Unlike the reader variant, a failed copy leaves the partial file; copyInputStream closes the
	 * input when the copy completes.
	 */
	@SuppressWarnings("resource")
	public static boolean SaveFile(File f,InputStream fs){
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(f));
			copyInputStream(fs, os);
		} catch (Exception e) {
			return false;
		}finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {} 
			}
		}
		return true;		
	}
	/**
	 * writeTo sends the whole buffer in one call; the ByteArrayOutputStream is neither reset nor
	 * closed.
	 */
	@SuppressWarnings("resource")
	public static boolean SaveFile(File f,ByteArrayOutputStream bo){
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(f));
			bo.writeTo(os);
		} catch (Exception e) {
			return false;
		}finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {} 
			}
		}
		return true;		
	}
	/**
	 * Creates the directory chain if needed, then delegates to the InputStream overload.
	 */
	public static boolean SaveFile(File dir,String name, InputStream fs){
		if(!dir.exists())
			dir.mkdirs();
		File file = new File(dir.getPath(),name);
		return Global.SaveFile(file, fs);		
	}
	public static boolean SaveFile(File f,byte[] content){
		// Writes the whole array; a null array throws here, outside any catch.
		return SaveFile(f, content, 0, content.length);
	}	
	/**
	 * 保存文件
	 */
	@SuppressWarnings("resource")
	public static boolean SaveFile(File f,byte[] content,int offset,int count){
		// offset and count must lie within content; an out-of-range pair throws inside write and
		// comes back as false.
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(f));
			bos.write(content, offset, count);
		} catch (Exception e) {
			return false;
		}finally{
			if(bos != null){
				try {
					bos.close();
				} catch (IOException e) {} 
			}
		}
		return true;
	}
	/**
	 * 拷贝文件
	 */
	public static boolean CopyFile(File from,File to){
		// A missing source returns false. The FileInputStream opened here is closed by
		// copyInputStream after a successful copy, and the target is overwritten, not appended to.
		try {
			if(!from.exists()) return false;
			if(!to.exists()) to.createNewFile();
			return SaveFile(to,new FileInputStream(from));
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 读取文件
	 * @param path
	 * @return 文件内容,失败返回null
	 */
	public static byte[] ReadFile(File path){
		// Sizes the buffer from File.length() cast to int and fills it with one read call; a
		// missing file or any I/O error gives null.
		try{
			if(!path.exists()){
				return null;
			}
			Long filelength = path.length();
			byte[] filecontent = new byte[filelength.intValue()];
			FileInputStream fis = new FileInputStream(path);
			fis.read(filecontent);
			fis.close();
			
			return filecontent;
		} catch(Exception e){
			return null;
		}
	}
	/**
	 * 读取文件
	 * @param path
	 * @param charsetName
	 * @return 文件内容,失败返回null
	 */
	public static String ReadFile(File path,String charsetName){
		// Decodes with the given charset and rejoins lines with CR LF, so LF or CR LF input comes
		// back uniformly CR LF, with one after the last line; an unknown charset, a missing file
		// or a read error gives null.
		try{
			if(!path.exists()){
				return null;
			}
			StringBuilder sb = new StringBuilder();
			BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(path),charsetName));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				sb.append(tempString).append("\r\n");
			}
			reader.close();
			return sb.toString();
		} catch(Exception e){
			return null;
		}
	}
	/**
	 * Turns a decimal byte-count string into a short label by cutting digits, with no rounding.
	 * Examples: "42" gives 0.0k, "512" gives 0.5k, "2048" gives 2.0k, "65536" gives 65k,
	 * "12345678" gives 12.3M. An empty string falls into the first branch and gives 0.0k.
	 */
	public static String Format_Size(String size) { 
		String sizestr="0.0k";
		int sizelg=size.length();
		if(sizelg<4){
			sizestr="0."+(sizelg==3?size.substring(0,1):"0")+"k";
		}else if (sizelg>6){
			sizestr=size.substring(0, sizelg-6)+"."+size.substring(sizelg-6,sizelg-5)+"M";
		}else if (sizelg==4){
			sizestr=size.substring(0,1)+"."+size.substring(1,2)+"k";
		}else {
			sizestr=size.substring(0, sizelg-3)+"k";
		}
		return sizestr; 
	} 
	public static boolean isImageFile(String name){
		name = name.toLowerCase(Locale.ENGLISH);
		return name.endsWith(".jpeg")||name.endsWith(".jpg")||name.endsWith(".gif")||name.endsWith(".bmp")||name.endsWith(".png");
	}
	/**
	 * 重新编码,把默认的ISO-8859-1code重新按另一个code转换.
	 */
	public static String ReEncode(String old,String code){
		// Reinterprets a string whose chars each hold one raw byte (as decoded by ISO-8859-1) in
		// charset code. It is skipped when code is already ISO-8859-1, since decoding would give
		// the same string, and an unknown charset returns the input. code must not be null, as
		// toUpperCase runs outside the try.
		if(code.toUpperCase(Locale.ENGLISH).equals("ISO-8859-1")) return old;
		try {
			return new String(old.getBytes("ISO-8859-1"),code); 
		} catch (Exception e) {
			return old;
		}
	}
	/**
	 * General form: encode with oldCode, then decode with code; any failure returns the input
	 * unchanged.
	 */
	public static String ReEncode2(String old,String oldCode,String code){
		try {
			return new String(old.getBytes(oldCode),code); 
		} catch (Exception e) {
			return old;
		}
	}
	/**
	 * Wraps CR LF separated text: lines under 72 chars or starting with > are kept. Longer lines
	 * break at the last space found from index 49 through 66; with no space after index 48, they
	 * are cut into 66-char pieces until 72 or fewer remain. Example: 80 chars with spaces at 55
	 * and 70 give a 55-char line, then a 25-char line starting with the space. Output always ends
	 * with CR LF, and split drops trailing empty lines.
	 */
	public static String AutoReLine(String src){
		int len=72;
		int b_len=66;
		int preb=48;
		StringBuilder sb=new StringBuilder();
		String [] ss=src.split("\r\n");
		for (String s:ss){//循环每一行
			if(s.length()<len||s.startsWith(">")){
				sb.append(s);
				sb.append("\r\n");
				continue;
			}
			int old=preb;
			while(true){
				int pos=s.indexOf(' ', old+1);
				// old still equal to preb means no space has been accepted in this segment yet.
				if(pos==-1&&old==preb){ //从48个开始没找到空格,硬回行
					if(s.length()>len){
						sb.append(s.substring(0,b_len));
						sb.append("\r\n");
						s=s.substring(b_len);
						old=preb;
					}else{
						sb.append(s);
						sb.append("\r\n");
						break;
					}
				}else{
					// The next space lies past index 66 or there is none: break at the last
					// accepted space, which stays at the start of the remainder.
					if(pos>b_len||pos==-1){
						sb.append(s.substring(0,old));
						sb.append("\r\n");
						s=s.substring(old);
						old=preb;
					}else{
						old=pos;
					}
				}
			}
		}
		return sb.toString();
	}
	public static void showTextToast(Context ctx, String msg) {
		if (toast == null) {
			toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
	/**
	 * msg is a string resource id, which Toast resolves.
	 */
	public static void showTextToast(Context ctx, int msg) {
		if (toast == null) {
			toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}	
	/**
	 * Parses a non-negative int: null, non-numeric, out-of-range or negative input all give 0,
	 * e.g. "-5" and "9999999999" both yield 0.
	 */
	public static int GetInteger(String Value){
		if (Value==null) return 0;
		try{
			int num=Integer.valueOf(Value);
			if(num<0) num=0;
			return num;
		}catch (Exception e) {
		}
		return 0;
	}
	public static void LogV(String log){
	}
	public static void LogVTime(String log){
	}	
	/**
	 * Returns null when the text is not a valid mail date.
	 */
	public static Date GetDate(String src) {  
		try { 
			synchronized (mailDateFormat) { 
				return mailDateFormat.parse(src); 
			} 
		} catch (ParseException pex) { 
		}
		return null;  
	}	
	/**
	 * Strings shorter than two chars come back as is; an unparseable date leaves d null, and the
	 * resulting exception also returns source unchanged.
	 */
	public static String getString_LocaleTime(String source){
		if (source.length()<2) return source;
		try{
			Date d=GetDate(source);
			return d.toLocaleString();
		} catch(Exception ex){
			return source; 
		}
	}
	public static final String FILE_exNews = ".News";
	public static final String DIR_Attach = "Attach";
	public static final String DIR_Temp = "Temp";
}
