/*
 * Holds one backup item's metadata and writes it as a binary entry. The entry is a 0 byte, an int
 * length and the UTF-8 JSON of the fields under single-letter keys. An optional 1 byte, int length
 * and extra bytes follow, and a 0x5a byte closes it.
 */
package app.backup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class BackupItem{
	public long size;           //项目总文件大小
	public int type;
	public String title;
	public int category; // leve2 category
	public int version = 1;
	/**
	 * Each instance gets its own random id, so two items built from the same source still differ
	 * here.
	 */
	public String requestId = UUID.randomUUID().toString();
	public String uid;          //项目地址
	public String note; 		//备注

	public String listFile; //文件列表
	public byte[] payload;  //InMemory Payload
	
	public void writeEntry(DataOutputStream out, byte[] ext, int extLen){
		JSONObject metaInfo=new JSONObject();
		try {
			metaInfo.put("a", uid);
			metaInfo.put("f", version);
			metaInfo.put("c", type);
			metaInfo.put("b", size);

			metaInfo.put("e", category);
			metaInfo.put("d", title);
			metaInfo.put("g", requestId);
			metaInfo.put("h", note);
		} catch (Exception e) {

		}
		String metaData = metaInfo.toString();

		try {
			int length=0;
			//magic code
			out.write(0);
			//第一组：属性数据

			byte metaEnc[] = metaData.getBytes(StandardCharsets.UTF_8);
			length=metaEnc.length;
	        out.writeInt(length);
	        out.write(metaEnc);
	        
	        //第二组：二进制数据
			if(ext!=null&&extLen>0){
				out.write(1);
				out.writeInt(extLen);
				out.write(ext, 0, extLen);
			}

	        //End
	        out.write(0x5a);
		}catch(IOException e){
			
		}
	}
}
