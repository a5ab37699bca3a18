/*
 * Pairs an animation code with the regions that trigger it. Equality and hashCode depend only on
 * animationCode, so two instances with the same code but different regions are equal and share a
 * hash in maps or sets. toString returns the code, which may be null.
 */
package com.bridetro.talkingsmeshariki.animation.gesture.model;

import java.util.List;

public class RegionAnimation {
	private String animationCode;
	private List<Region> regions;

	public String getAnimationCode() {
		return animationCode;
	}

	public void setAnimationCode(String animationCode) {
		this.animationCode = animationCode;
	}

	@Override
	public String toString() {
		return animationCode;
	}

	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((animationCode == null) ? 0 : animationCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RegionAnimation other = (RegionAnimation) obj;
		if (animationCode == null) {
			if (other.animationCode != null)
				return false;
		} else if (!animationCode.equals(other.animationCode))
			return false;
		return true;
	}
}
