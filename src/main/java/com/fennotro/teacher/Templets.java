/*
 * Holds a list of Templet together with a status code, status text and paging data. The defaults
 * are 200, "ok" and an empty list.
 */
package com.fennotro.teacher;

import com.fennotro.module.Paging;

import java.io.Serializable;
import java.util.ArrayList;

public class Templets implements Serializable {
	public int status = 200;
   public String statusText = "ok";
  ArrayList<Templet> data = new ArrayList<Templet>();

  public Paging paging  = new Paging();
  public ArrayList<Templet> getTemplets()
  {
	  return data;
  }
  
  public void setTemplets(ArrayList<Templet> list)
  {
	  // Stores the given list itself, so later changes to it show through getTemplets.
	  data = list;
  }
  
}
