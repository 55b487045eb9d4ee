package org.calretra.bomberfull;

final class ShieldActor extends Sprite {
	ShieldActor(theview top) {
		super(top);
		view = top;
		solid=true;
		visible = true;
		active = true;
		kind = 10;
		threshold = 80; 
		// Each shield creates a separate BlastActor when it is built.
		helper = new BlastActor(top);
	}
	
	double threshold;
	double delay;
	BlastActor helper;
	boolean ready;
	
	final theview view;
}
