/*
 * Carries a result in one of two shapes, chosen by kind. Kind 1 holds code, level and message as
 * strings and prints them. Kind 0, from the three-argument constructor, holds a copied ResultInfo
 * in code, a copied TokenRequest in level and a list in message, and falls back to Object's
 * default toString.
 */
package login;

import java.io.Serializable;
import java.util.ArrayList;

public final class ResultInfo {
	public final int kind;
	public Object code;
	public Object level;
	public Serializable message;

	public ResultInfo() {
		this.kind = 1;
	}

	@Override
	public final String toString() {
		switch(kind) {
		case 1:
			return "code:" + (String)this.code + ", " + "level:" + (String)this.level + ", " + "msg:" + (String)this.message;
		}
		return super.toString();
	}

	public ResultInfo(ResultInfo source, TokenRequest source2, ArrayList source3) {
		this.kind = 0;
		this.code = new ResultInfo(source);
        this.level = new TokenRequest(source2);
		this.message = source3;
	}

	/**
	 * Expects the source's fields to be strings, so copying a kind 0 source throws
	 * ClassCastException; a null source leaves all three fields null.
	 */
	public ResultInfo(ResultInfo source) {
		this.kind = 1;
		if(source != null) {
			String code = (String)source.code;
			String level = (String)source.level;
			String msg = (String)source.message;
			this.code = code;
			this.level = level;
			this.message = msg;
		}
	}
}
