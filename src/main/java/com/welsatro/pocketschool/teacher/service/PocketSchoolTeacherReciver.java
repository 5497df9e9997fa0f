/*
 * Routes internal broadcasts to whichever component owns the receiving context, chosen by that
 * context's exact runtime class. Each broadcast carries an integer code under "what" and may carry
 * a reply action under "receiver_action". For the HTTP service the code releases resources, exits
 * the process, or is queued with the reply action on its worker thread. For the update service it
 * releases resources or goes to its handler, and for each listed activity it is posted as an empty
 * message to that activity's handler.
 */
package com.welsatro.pocketschool.teacher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welsatro.pocketschool.teacher.ui.AboutActivity;
import com.welsatro.pocketschool.teacher.ui.ClassTeacherTalkActivity;
import com.welsatro.pocketschool.teacher.ui.ContactorsActivity;
import com.welsatro.pocketschool.teacher.ui.GuanZhuActivity;
import com.welsatro.pocketschool.teacher.ui.LoginActivity;
import com.welsatro.pocketschool.teacher.ui.MainActivity;
import com.welsatro.pocketschool.teacher.ui.MainTabActivity;
import com.welsatro.pocketschool.teacher.ui.ModifyPasswordActivity;
import com.welsatro.pocketschool.teacher.ui.ModifyPersonInfoActivity;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.ui.NotificationsActivity;
import com.welsatro.pocketschool.teacher.ui.PhoneBindingActivity;
import com.welsatro.pocketschool.teacher.ui.SendClassNotifyActivity;
import com.welsatro.pocketschool.teacher.ui.SendGroupLetterActivity;
import com.welsatro.pocketschool.teacher.ui.SetCenterActivity;

/**
 * The two fields below live as long as the receiver instance, so they carry state from one
 * onReceive call to the next.
 */
public class PocketSchoolTeacherReciver extends BroadcastReceiver{

	
	/**
	 * Not reset between broadcasts: if the extras lack "what", the code from the previous
	 * broadcast on this instance is dispatched again, or 0 on the first one.
	 */
	int what = 0;
	/**
	 * Null unless the current broadcast supplies it, because it is cleared after every dispatch; a
	 * null here is what the HTTP service queues as the reply action.
	 */
	String receiver_action=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
			if(context == null || intent == null) return;
			
			Bundle bundle = intent.getExtras();
			
			// A broadcast without extras is dropped before either field changes.
			if(bundle != null){
				
				if( bundle.containsKey("what"))
					what = bundle.getInt("what");
				if( bundle.containsKey("receiver_action"))
					receiver_action = bundle.getString("receiver_action");
				
			}else return;
			
			// Names are compared exactly, so a subclass of a listed component matches no branch
			// and nothing is dispatched; each cast below relies on that match. In the HTTP branch
			// setAction must run before setGET_State, because the queued request captures
			// whichever reply action was staged last.
			if(context.getClass().getName().equals(PocketSchoolTeacherService.class.getName())){
//				接收service消息,以及根据what值确定到哪个activity
//				40000: 释放资源, 40002: 退出程序, 其余交给http线程处理
				if(what == MyApplication.SERVICE_OVER_REQUEST){
					
					((PocketSchoolTeacherService)context).desResource();
					
				}else if(what == MyApplication.SERVICE_EXIT_REQUEST)
					
					((PocketSchoolTeacherService)context).exit();
				else{
					
					((PocketSchoolTeacherService)context).m_http_thread.setAction(receiver_action);
					((PocketSchoolTeacherService)context).m_http_thread.setGET_State(what);
					
				}
					
			}else if(context.getClass().getName().equals(UpdateService.class.getName())){
//				接收更新类handler消息
				if(what == MyApplication.SERVICE_OVER_REQUEST){
										
					((UpdateService)context).desResource();
					
				}else
					((UpdateService)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(LoginActivity.class.getName())){
				
				((LoginActivity)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(MainActivity.class.getName())){
				
				((MainActivity)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(NotificationsActivity.class.getName())){
				
				((NotificationsActivity)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(ClassTeacherTalkActivity.class.getName())){
				
				((ClassTeacherTalkActivity)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(ModifyPersonInfoActivity.class.getName())){
				
				((ModifyPersonInfoActivity)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(ModifyPasswordActivity.class.getName())){

				((ModifyPasswordActivity)context).handler.sendEmptyMessage(what);

			}else if(context.getClass().getName().equals(AboutActivity.class.getName())){
				
				((AboutActivity)context).handler.sendEmptyMessage(what);
				
			}else if(context.getClass().getName().equals(ContactorsActivity.class.getName())){
				
				((ContactorsActivity)context).handler.sendEmptyMessage(what);
			
			}else if(context.getClass().getName().equals(SetCenterActivity.class.getName())){
				
				((SetCenterActivity)context).handler.sendEmptyMessage(what);
			
			}else if(context.getClass().getName().equals(MainTabActivity.class.getName())){
				
				((MainTabActivity)context).handler.sendEmptyMessage(what);
			
			}else if(context.getClass().getName().equals(GuanZhuActivity.class.getName())){
				
				((GuanZhuActivity)context).handler.sendEmptyMessage(what);
			
			}else if(context.getClass().getName().equals(PhoneBindingActivity.class.getName())){
				
				((PhoneBindingActivity)context).handler.sendEmptyMessage(what);
			
			}else if(context.getClass().getName().equals(SendGroupLetterActivity.class.getName())){
				
				((SendGroupLetterActivity)context).handler.sendEmptyMessage(what);

			}else if(context.getClass().getName().equals(SendClassNotifyActivity.class.getName())){
				
				((SendClassNotifyActivity)context).handler.sendEmptyMessage(what);
				
			}
			

			// Reached after every branch and also when no branch matched, so an old reply action
			// never carries into the next broadcast.
			receiver_action = null;
			
	}

}
