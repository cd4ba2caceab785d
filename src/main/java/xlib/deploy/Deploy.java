package xlib.deploy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Deploy {
	private static final String DEFAULT_CONFIG = "deploy_config.xml";
	private static final String OUT = "init";
	private static final String TEMPLATE = "initTemplate";
	private static String config = DEFAULT_CONFIG;
	private static String out = OUT;
	private static String template = TEMPLATE;
	private static HashMap<String,String> replaceMap = new HashMap<String,String>();

	/**-f deploy/deploy_config.xml -t WebRoot -d WebRoot -p key1=value1,key2=value2,...*/
	public static void main(String[] args){
		// Options are parsed only when there are at least two arguments. Each flag takes the next
		// argument as its value.
		if(args.length > 1){
			for(int i=0;i<args.length;i++){
				if(args[i].equals("-f")){
					config = args[i+1]; // deploy_config.xml
					i++;
				} else if(args[i].equals("-t")){
					template = args[i+1]; // initTemplate
					i++;
				} else if(args[i].equals("-d")){
					out = args[i+1]; // init
					i++;
				} else if(args[i].equals("-p")) {
					String[] parameterSet = args[i+1].split(","); // key1=value1,key2=value2,...
					String[] parameter = null;
					for(int j=0; j < parameterSet.length; j++) {
						parameter = parameterSet[j].split("=", 2);
						// Command-line keys are wrapped as ${key}. The pair is split at its first "=",
						// so "a=b=c" maps ${a} to "b=c". An entry with no "=" throws
						// ArrayIndexOutOfBoundsException.
						replaceMap.put("${" + parameter[0] + "}", parameter[1]);
					}
					i++;
				}
			}
		}
		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(new File(config));
			Element root = document.getRootElement();
			// read deploy_config.xml
			readXml(root);
			// read initTemplate
			readTemplate(new File(template), new File(out));
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/** read deploy_config.xml*/
	@SuppressWarnings("unchecked")
	public static void readXml(Element element){
		List<Attribute> attributes = element.attributes();
		String key = null;
		String value = null;
		Attribute attribute = null;
		for(int i = 0; i < attributes.size(); i++){
			attribute = attributes.get(i);
			// genarate key, eg:${element.attribute}
			key = "${" + element.getName() + "." + attribute.getName() +"}";
			// genarate value, if key already has a value, do not cover.
			value =  attribute.getValue();
			// The first value stored for a key wins. The -p values are stored before the config is
			// read, so they override it. Among config elements with the same name, the first one
			// visited keeps its value.
			if(replaceMap.get(key) == null){
				replaceMap.put(key,value);
			}
		}
		// all sub element~
		List<Element> list = element.elements();
		Element temp = null;
		for(int i=0; i < list.size(); i++){
			temp = list.get(i);
			attribute = temp.attribute("isValue");
			// An element marked isValue="true" becomes a single ${name.info} entry holding its
			// whole XML. Its own attributes and children are not read.
			if(attribute != null && "true".equals(attribute.getValue())){
				// key eg:${webPort.info}
				key = "${" + temp.getName() + ".info}";
				// value is the whole element as XML
				value = temp.asXML();
				if(replaceMap.get(key) == null)
					replaceMap.put(key,value);
			}else{
				readXml(list.get(i));
			}
		}
	}
	
	/** read initTemplate*/
	public static void readTemplate(File source, File dest){
		if(!dest.exists())
			dest.mkdir();
		// isDirectory
		if(source.isDirectory()){
			File[] children = source.listFiles();
			for(int i=0; i < children.length; i++){
				if(children[i].isDirectory()){
					// The template path, in File's own form, is stripped as literal text, its first
					// occurrence only, so the path becomes relative to dest. For example,
					// "initTemplate/conf" becomes dest + "/conf".
					File f = new File(dest,children[i].getPath().replaceFirst(Pattern.quote(new File(template).getPath()), ""));
					f.mkdir(); // make a directory!
				}
				readTemplate(children[i], dest);
			}
		// isFile
		}else if(source.isFile()){
			File destFile = new File(dest,source.getPath().replaceFirst(Pattern.quote(new File(template).getPath()), ""));
			try {
				byte[] data = readFile(source);
				// an empty template file yields no data
				if(data == null)
					data = new byte[0];
				// replace source file data. 
				String dataStr = new String(data, "utf-8");
				Set<String> keySet = replaceMap.keySet();
				String[] keys = new String[keySet.size()];
				keySet.toArray(keys);
				for(int j=0; j < keys.length; j++){
					// Keys are applied in HashMap order. If one value contains another key,
					// whether that key is also replaced depends on this order.
					dataStr = dataStr.replace(keys[j], replaceMap.get(keys[j]));
				}
				// a file that no key changes keeps its bytes, so binary files are copied whole
				if(!dataStr.equals(new String(data, "utf-8")))
					data = dataStr.getBytes("utf-8");
				writeFile(destFile, data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** read file by. eg:path=xxx, offset=10, length=20, return new byte[length],and return null if not found.*/
	public static byte[] readFile(File file) throws IOException{
		return readFile(file, 0, Integer.MAX_VALUE);
	}
	/** read file by. eg:path=xxx, offset=10, length=20, return new byte[length],and return null if not found.*/
	public static byte[] readFile(File file, long offset, int length) throws IOException {
		if(offset<0) {
			throw new IllegalArgumentException(" readFile, file="+file
					+", invalid offset:"+offset);
		}
		if(length<0) {
			throw new IllegalArgumentException(" readFile, file="+file
					+" invalid length:"+length);
		}
		if(!file.exists()){
			return null;
		}
		// A zero length, a missing file or an empty file all return null, not an empty array.
		if(length==0) {
			return null;
		}
		RandomAccessFile raf = null;
        try{
        	raf = new RandomAccessFile(file, "r");
 			long fileLength = raf.length();
 			if(offset>=fileLength){
 				return null;
 			}
 			// The read is clamped to the bytes that remain. For a 100-byte file at offset 10 with
 			// length Integer.MAX_VALUE, this gives 90.
 			if(length > (fileLength-offset)){
 				length = (int)(fileLength-offset);
 			}
 			byte[] buffer = new byte[length];
            if(offset>0) {
 				raf.seek(offset);
 			}
 			int readLen = raf.read(buffer);
 			// A single read may return fewer bytes than requested, so the buffer is trimmed to
 			// what was read.
 			if(readLen < buffer.length){
 				byte[] temp = new byte[readLen];
 				System.arraycopy(buffer, 0, temp, 0, temp.length);
 				buffer = temp;
 			}
 			return buffer;
         }finally{
 			try{ 				
 				if(raf!=null) raf.close();
 			}catch(IOException e){
 			}
         }
	}
	
	/** write file by file.*/
	public static void writeFile(File file, byte[] data) throws IOException{
		writeFile(file, data, 0, data.length, false);
	}
	/** write file by file.*/
	public static void writeFile(File file, byte[] data, boolean append) throws IOException{
		writeFile(file, data, 0, data.length, append);
	}
	/** write file by offset,length. append-true:write at the end of file.*/
	public static void writeFile(File file, byte[] data, int offset, int length, boolean append)
	throws IOException
	{
		long pos = 0;
		if(append && file.exists()){
			pos = (file.length()); // length is long
		}
		// Setting the length after the write truncates the old content. An overwritten file keeps
		// no tail from its previous, longer version.
		writeFile(file, pos, data, offset, length, true);
	}
	
	/** write file by position,offset,length. setLength-true:set length to file, after write.*/
	public static void writeFile(File file, long position, byte[] data, int offset, int length
			, boolean setLength) throws IOException
	{
		if(offset<0 || offset>data.length) {
			throw new IllegalArgumentException(" writeFile, file="+file
					+", invalid offset:"+offset);
		}
		if(length<0 || (offset+length)>data.length) {
			throw new IllegalArgumentException(" writeFile, file="+file
					+" invalid length:"+length);
		}
		// parent folder
		if(!file.exists()){
			File parentFile = file.getParentFile();
			if(parentFile !=null && (!parentFile.exists() || !parentFile.isDirectory()) ){
				if(!parentFile.mkdirs())
					throw new IOException(" writeFile, mkdirs fail, file="+file);
			}
		}else{
			if(!file.isFile())
				throw new IOException(" writeFile, not file, file="+file);
		}
		RandomAccessFile raf = null;
        try{
        	raf = new RandomAccessFile(file, "rw");
            raf.seek(position);
 			raf.write(data, offset, length);
 			if(setLength){
 				raf.setLength(position+length);
 			}
        }finally{
	        try{
				if(raf!=null) raf.close();
			}catch(IOException e){
			}
        }
	}	
	
}
