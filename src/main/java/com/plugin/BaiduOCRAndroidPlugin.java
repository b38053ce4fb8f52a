/*
 * Lets JavaScript open a camera screen for a chosen document type, send the captured image to the
 * OCR SDK, and get the outcome back. startRecognize stores the JS callback and either starts the
 * camera or first fetches an access token on a background thread. The token thread posts a message
 * to the main-thread handler, which then calls startCamera. The camera reports back to the
 * getInstance() singleton through takenPhotoOK, which picks a recognizer from cardType. Every
 * recognition result and error goes through the same handler to the static callback, and
 * hasGotToken, local_initial and context carry state between these steps.
 */
package com.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.ocr.RecognizeService;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.baidu.ocr.ui.camera.CameraNativeHelper;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;

public class BaiduOCRAndroidPlugin extends WXSDKEngine.DestroyableModule implements CameraActivity.TakePhotoCallBack {
    /**
     * Prefix shared by every Log.i call in the class.
     */
    private final String TAG = "ZX_BaiduOCRPlugin---";
    /**
     * Set true only when a token request succeeds and never cleared here, so once a token arrives
     * later startRecognize calls skip straight to the camera.
     */
    private boolean hasGotToken = false;//是否获取token
    /**
     * Cleared on native init error and in onActivityDestroy, so the next startCamera runs
     * CameraNativeHelper.init again.
     */
    private boolean local_initial=false;//是否初始化本地质量控制
    private Context context;
    /**
     * Static so the singleton that receives the camera callback can reach the callback stored by
     * whichever instance handled the JS call; each startRecognize replaces it, so only the latest
     * caller gets results.
     */
    private static JSCallback ZXBaiduOCRCallBack;

    
    /********************  handler  *************************/
    private final int MSG_START_CAMERA = 1;
    /**
     * The handler forwards RESULT_COMMON, RESULT_IDCARD and RESULT_ERROR unchanged to the JS
     * callback, while NATIVE_TOKEN_ERROR only shows a toast.
     */
    private final int MSG_RESULT_COMMON = 2;
    private final int MSG_RESULT_IDCARD = 3;
    private final int MSG_RESULT_ERROR = 14;
    private final int MSG_NATIVE_TOKEN_ERROR = 225;
    
    
    private static BaiduOCRAndroidPlugin zx_baiduOCRPlugin = null;

    /**
     * Creates one shared instance lazily, checking again inside the lock so two threads can't both
     * create it; here it serves as the camera's photo callback.
     */
    public static BaiduOCRAndroidPlugin getInstance() {
        if (zx_baiduOCRPlugin == null) {
            synchronized (BaiduOCRAndroidPlugin.class) {
                if (zx_baiduOCRPlugin == null) {
                    zx_baiduOCRPlugin = new BaiduOCRAndroidPlugin();
                }
            }
        }
        return zx_baiduOCRPlugin;
    }

    public BaiduOCRAndroidPlugin() {}

    /**
     * cardType chooses both the camera mode and the recognizer in takenPhotoOK; if the Weex
     * instance has no context, nothing runs and the callback never fires.
     */
    @JSMethod
    public void startRecognize(String cardType, JSCallback callback) {
        Log.i(TAG, "cardType-----------" + cardType);
        context = mWXSDKInstance.getContext();
        if (context != null) {
            if(ZXBaiduOCRCallBack!=null){
            	ZXBaiduOCRCallBack=null;
            }
            ZXBaiduOCRCallBack = callback;
            // Fetching the token is asynchronous, so startCamera is deferred to the handler until
            // the token arrives.
            if (hasGotToken) {
                startCamera(cardType);
            } else {
                initAccessToken(cardType);
            }
        }

    }

    private void startCamera(String cardType) {
    	
    	// The flag is set before the asynchronous init finishes, so a second start while it is
    	// pending won't init twice; onError clears it so a later start retries.
    	if(!local_initial) {//本地质量控制授权
        	local_initial=true;
	    	CameraNativeHelper.init(context.getApplicationContext(), OCR.getInstance(context.getApplicationContext()).getLicense(),new CameraNativeHelper.CameraNativeInitCallback() {
				@Override
				public void onError(int errorCode, Throwable e) {
					local_initial=false;
		            String msg;
		            // 10: so加载失败, 11: 授权失败, 12: 初始化失败
		            switch (errorCode) {
		                // Codes outside 10 to 12 fall to default and show only the bare number.
		                case 10:
		                    msg = "\u52a0\u8f7dso\u5931\u8d25\uff0c\u8bf7\u786e\u4fddapk\u4e2d\u5b58\u5728ui\u90e8\u5206\u7684so";
		                    break;
		                case 11:
		                    msg = "\u6388\u6743\u672c\u5730\u8d28\u91cf\u63a7\u5236token\u83b7\u53d6\u5931\u8d25";
		                    break;
		                case 12:
		                    msg = "\u672c\u5730\u8d28\u91cf\u63a7\u5236";
		                    break;
		                default:
		                    msg = String.valueOf(errorCode);
		            }
		            // Native init errors go to the handler as a toast and never reach the JS
		            // callback.
		            Message msg_token=handler.obtainMessage(MSG_NATIVE_TOKEN_ERROR);
                    msg_token.obj="\u672c\u5730\u8d28\u91cf\u63a7\u5236\u521d\u59cb\u5316\u9519\u8bef\uff0c\u9519\u8bef\u539f\u56e0\uff1a " + msg;
		            handler.sendMessage(msg_token);
		        }
			});
    	}

        // The output path comes from FileUtil.getSaveFile, the same helper every recognizer below
        // uses to locate the image it reads.
        Intent intent = new Intent(context, CameraActivity.class);       
        intent.putExtra("outputFilePath",   
                FileUtil.getSaveFile(WXEnvironment.getApplication()).getAbsolutePath());


        intent.putExtra("contentType",
                cardType);
        // Only the two Auto ID-card types turn on native quality control; every other type still
        // triggers the one-time CameraNativeHelper init above.
        if ("IDCardFrontAuto".equals(cardType)||"IDCardBackAuto".equals(cardType)) {//本地质量控制
            intent.putExtra("nativeEnable",
                    true);
            intent.putExtra("nativeEnableManual",
                    true);
        }
        
        // Registers the singleton, not necessarily this instance, as the receiver of takenPhotoOK.
        CameraActivity.setTakePhotoCallBack(getInstance());
        context.startActivity(intent);

    }

    @Override
    public void destroy() {
        Log.i(TAG, "destroy----------");
    }

    private void initAccessToken(final String cardType) {
        // Both token callbacks post to the handler, so startCamera and the JS callback run on the
        // main thread rather than on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OCR.getInstance(context.getApplicationContext()).initAccessToken(new OnResultListener<AccessToken>() {
                    @Override
                    public void onResult(AccessToken result) {
                        result.getAccessToken();
                        // Set before the start message is posted, so any later startRecognize goes
                        // straight to startCamera.
                        hasGotToken = true;
                        Message msg = handler.obtainMessage(MSG_START_CAMERA);
                        msg.obj=cardType;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(OCRError error) {
                        // 模块初始化失败回调
                        JSONObject obj = new JSONObject();
                        obj.put("errorMsg",error.getMessage());
                        Message msg = handler.obtainMessage(MSG_RESULT_ERROR);
                        msg.obj=obj;
                        handler.sendMessage(msg);
                        Log.i(TAG, "initAccessToken----onError----->" + error.getMessage());
                    }
                }, context.getApplicationContext());
            }
        }).start();
    }


    /**
     * Stores the given context for the SDK calls and the handler's toast, then dispatches on
     * cardType; a cardType matching no branch leaves JavaScript with no reply.
     */
    @Override
    public void takenPhotoOK(Context context, String cardType) {
        Log.i(TAG, "takenPhotoOK cardType-----------" + cardType);
        this.context = context;
        String ocrPath=FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath();
        // The manual and Auto variants of each ID-card side map to the same side string, "front"
        // or "back".
        if("IDCardFront".equals(cardType)||"IDCardFrontAuto".equals(cardType)) {
        	recIDCard("front",ocrPath);
        }else if("IDCardBack".equals(cardType)||"IDCardBackAuto".equals(cardType)) {
        	recIDCard("back",ocrPath);
        }else if ("bankCard".equals(cardType)) {
            readBankCard(context);
        } else if ("words".equals(cardType)) {
            accurateBasic(context);
        }else if("passport".equals(cardType)) {
        	readPassport(context);
        }else if("driverlisence".equals(cardType)) {
        	readDriverLisence(context);
        }else if("vehiclelisence".equals(cardType)) {
        	readVehicleLicense(context);
        }else if("platenumber".equals(cardType)) {
        	readPlateNum(context);
        }else if("businesslicense".equals(cardType)) {
        	readBusinessLicense(context);
        }else if("webimage".equals(cardType)) {
        	readWebImage(context);
        }
    }
    


    /**
     *身份证扫描识别
     */
    private void recIDCard(final String idCardSide, final String filePath) {
        // 身份证识别
    	
    	IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(false);
        // 设置图像参数压缩质量
        param.setImageQuality(20);
    	
        // A null result sends nothing back, so the JS callback gets no reply for that photo.
        OCR.getInstance(context.getApplicationContext()).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result != null) {
                		Message msg = handler.obtainMessage(MSG_RESULT_IDCARD);
                        JSONObject obj = new JSONObject();
                        // Each reply carries the direction and image path; any missing field
                        // becomes an empty string rather than null, e.g. "front" adds address,
                        // birthday, ethnic, gender, idNumber and name.
                        obj.put("result",result.getDirection());
                        obj.put("path",filePath);
                    if (idCardSide.equals("front")) {
                        obj.put("address",result.getAddress()==null?"":result.getAddress().getWords());
                        obj.put("birthday",result.getBirthday()==null?"":result.getBirthday().getWords());
                        obj.put("ethnic",result.getEthnic()==null?"":result.getEthnic().getWords());
                        obj.put("gender",result.getGender()==null?"":result.getGender().getWords());
                        obj.put("idNumber",result.getIdNumber()==null?"":result.getIdNumber().getWords());
                        obj.put("name",result.getName()==null?"":result.getName().getWords());
                    } else if(idCardSide.equals("back")){
                        obj.put("signDate",result.getSignDate()==null?"":result.getSignDate().getWords());
                        obj.put("expiryDate",result.getExpiryDate()==null?"":result.getExpiryDate().getWords());
                        obj.put("issueAuthority",result.getIssueAuthority()==null?"":result.getIssueAuthority().getWords());
                    }
					msg.obj=obj;
					handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(OCRError error) {
            	// Errors reach JS as an object with errorMsg, the same shape used for token
            	// failures.
            	JSONObject obj = new JSONObject();
                obj.put("errorMsg",error.getMessage());
                Message msg = handler.obtainMessage(MSG_RESULT_ERROR);
                msg.obj=obj;
                handler.sendMessage(msg);
                Log.i(TAG, "error=======>" + error.getMessage());
            }
        });
    }


    /**
     * Each RecognizeService-based reader reads the saved image and passes the raw result string
     * unchanged to invokeResult.
     */
    private void readBankCard(Context context) {
        RecognizeService.recBankCard(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readBankCard----" + result);
                invokeResult(result);
            }


        });
    }

    private void generalBasic(Context context) {
        RecognizeService.recGeneralBasic(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "generalBasic-----" + result);
                invokeResult(result);
            }
        });
    }
    



    /**
     * Handles the "words" type by calling recGeneralBasic, the same service generalBasic uses.
     */
    private void accurateBasic(Context context) {
        RecognizeService.recGeneralBasic(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "generalBasic-----" + result);
                invokeResult(result);
            }
        });
    }
    

    
    private void readPassport(Context context) {
        RecognizeService.recPassport(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readPassport-----" + result);
                invokeResult(result);
            }
        });
    }
    
    private void readWebImage(Context context) {
        RecognizeService.recWebimage(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readWebImage-----" + result);
                invokeResult(result);
            }
        });
    }
    
    private void readPlateNum(Context context) {
        RecognizeService.recLicensePlate(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readPlateNum-----" + result);
                invokeResult(result);
            }
        });
    }
    
    
    private void readDriverLisence(Context context) {
        RecognizeService.recDrivingLicense(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readDriverLisence-----" + result);
                invokeResult(result);
            }
        });
    }
    
    
    private void readVehicleLicense(Context context) {
        RecognizeService.recVehicleLicense(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readVehicleLicense-----" + result);
                invokeResult(result);
            }
        });
    }
    
    
    private void readBusinessLicense(Context context) {
        RecognizeService.recBusinessLicense(context, FileUtil.getSaveFile(context.getApplicationContext()).getAbsolutePath(), new RecognizeService.ServiceListener() {
            @Override
            public void onResult(String result) {
                Log.i(TAG, "readBusinessLicense-----" + result);
                invokeResult(result);
            }
        });
    }
    

    /**
     * JS receives a plain string from this path but a JSON object for ID cards and errors, so
     * callers must handle both shapes.
     */
    private void invokeResult(String s) {
        
		Message msg = handler.obtainMessage(MSG_RESULT_COMMON);
        msg.obj=s;
		handler.sendMessage(msg);

    }


    /**
     * Releases the native helper and clears local_initial, so the next startCamera initializes it
     * again.
     */
    @Override
    public void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy=======>");
        CameraNativeHelper.release();
        local_initial=false;
        super.onActivityDestroy();
    }
    
    
    /**
     * Bound to the main looper, so messages from the token thread and the SDK callbacks are all
     * handled on the UI thread, where the activity launch and toasts run.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_CAMERA:
				startCamera((String)msg.obj);
				break;
			case MSG_RESULT_COMMON:
			case MSG_RESULT_IDCARD:
			case MSG_RESULT_ERROR:
				// invokeAndKeepAlive keeps the JS callback alive so that it can be called again by
				// later recognitions.
				ZXBaiduOCRCallBack.invokeAndKeepAlive(msg.obj);
				break;
			case MSG_NATIVE_TOKEN_ERROR:
				// Uses the context last stored by startRecognize or takenPhotoOK.
				Toast.makeText(context,(String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
