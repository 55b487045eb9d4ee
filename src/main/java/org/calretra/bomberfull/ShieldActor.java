package org.calretra.bomberfull;

final class ShieldActor extends Sprite {
	ShieldActor(theview top) {
		super(top);
		view = top;
		solid=true;
		visible = true;
		active = true;
		kind = 10;
		cruiseSpeed = 80; 
		// Each shield creates a separate BlastActor when it is built.
		helper = new BlastActor(top);
	}
	
	double cruiseSpeed;
	double reloadTimer;
	BlastActor helper;
	boolean downed;
	
	final theview view;
}
