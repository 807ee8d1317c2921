/*
 * Collects an email and password and hands every user action to the hosting activity through
 * LoginListener: login, Facebook login, password reset and sandbox check. onAttach requires the
 * activity to implement that interface. onViewCreated looks up the fields and attaches the
 * listeners. The sandbox check runs when the username field loses focus while it holds text. The
 * getters return "" and the clear methods do nothing until the view exists.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

public class LoginFragment extends RbFragment {


  private EditText usernameField;
  private EditText passwordField;
  /**
   * Set in onAttach; every listener calls it without a null check.
   */
  private LoginListener mCallback;

  // Container Activity must implement this interface
  public interface LoginListener {
    public void onLoginClick(String email, String password);
    public void onFacebookLoginClick();
    public void checkForSandbox(String user);
    void onForgotPassword();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mCallback = (LoginListener) activity;
    } catch (ClassCastException e) {
      // Rethrows with a message naming the activity, so a missing implementation fails as soon as
      // the fragment attaches.
      throw new ClassCastException(activity.toString()
              + " must implement LoginListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.fragment_login, container, false);
  }

  @Override
  public void onViewCreated(View content, Bundle savedInstanceState) {
    super.onViewCreated(content, savedInstanceState);
    usernameField = (EditText) content.findViewById(R.id.username);
    passwordField = (EditText) content.findViewById(R.id.password);
    Button login = (Button)  content.findViewById(R.id.loginButton);
    loginListener(login);
    Button facebook = (Button)  content.findViewById(R.id.facebookLogin);
    facebookListener(facebook);
    TextView passReset = (TextView) content.findViewById(R.id.forgot_password);
    passwordResetListenrer(passReset);
    // The username field starts focused, so moving to the password field triggers the sandbox
    // check through the listener below.
    usernameField.requestFocus();
    usernameField.setOnFocusChangeListener(getSandBoxSearchListener());
  }

  private View.OnFocusChangeListener getSandBoxSearchListener() {
   return  new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus){
          checkForSandbox((EditText)v);
        }
      }
    };
  }

  /**
   * The listener is attached only to usernameField, so the field checked here and the text sent
   * are the same. Empty text sends nothing.
   */
  private void checkForSandbox(EditText emailField) {
    String email = emailField.getText().toString();
    if(email.length() > 0){
      mCallback.checkForSandbox(usernameField.getText().toString());
    }
  }

  private void loginListener(View login) {
    login.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {

        hideKeyboard(v);
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // Text is passed as typed, with no trimming or emptiness check here.
        mCallback.onLoginClick(username,password);
      }
    });
  }

  private void facebookListener(View facebook) {
    facebook.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        mCallback.onFacebookLoginClick();
      }
    });
  }

  private void passwordResetListenrer(View passReset){
    passReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.onForgotPassword();
      }
    });
  }

  public String getUsername() {
    // Returns "" before onViewCreated has found the field.
    return usernameField != null ? usernameField.getText().toString() : "";
  }

  public String getPassword() {
    return passwordField != null ? passwordField.getText().toString() : "";
  }


  /**
   * Clears both the text and the focus. Clearing the username's focus this way can trigger the
   * sandbox listener, which skips empty text.
   */
  public void clearPasswrod(){
    if (passwordField != null) {
      passwordField.setText("");
      passwordField.clearFocus();
    }
  }

  public void clearUsername(){
    if (usernameField != null) {
      usernameField.setText("");
      usernameField.clearFocus();
    }
  }

  public String getName() {
    return "LOGIN";
  }
}
